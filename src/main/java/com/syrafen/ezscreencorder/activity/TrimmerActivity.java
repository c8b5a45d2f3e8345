/*
 * Lets the person cut a recording down to a range of whole seconds and saves that range as a new
 * MP4. onCreate reads the path from the intent extra, sets both seek bars to the video's length in
 * seconds, and wires them to showTimes so the labels follow the bars. The save button runs save,
 * which checks the range, builds the target name under the edit folder and passes the range in
 * microseconds to copyRange. copyRange reads the source with a MediaExtractor and writes each
 * sample unchanged into a MediaMuxer. On failure the partial file is deleted and an error dialog
 * is shown, which onDestroy dismisses.
 */
package com.syrafen.ezscreencorder.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.ui.TrimErrorDialog;
import com.syrafen.ezscreencorder.utilities.AppLog;
import com.syrafen.ezscreencorder.utilities.StorageUtils;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Trims a recording: the person picks a start and an end (whole seconds) and saves; the samples
 * in between are copied, without re-encoding, into a new MP4 in the edit/ folder.
 */
public class TrimmerActivity extends Activity {

    private String videoPath;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startText;
    private TextView endText;
    private TrimErrorDialog errorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        videoPath = getIntent().getStringExtra("EXTRA_VIDEO_PATH");
        String millis = StorageUtils.getVideoDuration(videoPath, false);
        // The duration arrives as a string of milliseconds, or null when unknown, and is truncated
        // to whole seconds: 5999 ms gives 5. A null gives 0, which leaves both bars with a max of
        // 0, so save always refuses.
        int seconds = millis == null ? 0 : (int) (Long.parseLong(millis) / 1000);
        ((TextView) findViewById(R.id.trim_name)).setText(new File(videoPath).getName());
        ((TextView) findViewById(R.id.trim_length)).setText(DateUtils.formatElapsedTime(seconds));
        startText = (TextView) findViewById(R.id.trim_start_text);
        endText = (TextView) findViewById(R.id.trim_end_text);
        startBar = (SeekBar) findViewById(R.id.trim_start_bar);
        endBar = (SeekBar) findViewById(R.id.trim_end_bar);
        startBar.setMax(seconds);
        endBar.setMax(seconds);
        // The end bar starts at the full length, so with no change the whole video is selected.
        endBar.setProgress(seconds);
        SeekBar.OnSeekBarChangeListener timesListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(timesListener);
        endBar.setOnSeekBarChangeListener(timesListener);
        // The bars were set before the listener was attached, so the labels are filled once here
        // by hand.
        showTimes();
        findViewById(R.id.trim_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showTimes() {
        startText.setText(getString(R.string.trim_start, DateUtils.formatElapsedTime(startBar.getProgress())));
        endText.setText(getString(R.string.trim_end, DateUtils.formatElapsedTime(endBar.getProgress())));
    }

    private void save() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // An equal or reversed range leaves nothing to copy, so no file is made.
        if (end <= start) {
            Toast.makeText(this, R.string.trim_range_error, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        File editDir = new File(Environment.getExternalStorageDirectory(),
                preferences.getString("pf_cat_dir_list", ScreenService.appTitle) + "/edit");
        editDir.mkdirs();
        // e.g. clip.mp4 trimmed from 2 s to 5 s becomes clip_2-5.mp4
        String name = new File(videoPath).getName().replaceFirst("\\.mp4$", "");
        File target = new File(editDir, name + "_" + start + "-" + end + ".mp4");
        // Seconds become microseconds, the unit of MediaExtractor sample times, so 2 s is
        // 2,000,000 µs. The long literal keeps the product from overflowing an int for videos past
        // about 35 minutes.
        if (copyRange(videoPath, target, start * 1000000L, end * 1000000L)) {
            StorageUtils.scanFile(this, target.getPath());
            Toast.makeText(this, R.string.trim_saved, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // A failed copy can leave a partial or empty file behind, so it is removed before the
            // error is shown.
            target.delete();
            errorDialog = new TrimErrorDialog(this, 1001);
            errorDialog.show();
        }
    }

    // copies every track's samples from the sync sample at or before startUs up to endUs
    private boolean copyRange(String source, File target, long startUs, long endUs) {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(source);
            muxer = new MediaMuxer(target.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    // One buffer serves all tracks, so it must hold the largest sample of any of
                    // them. It takes the biggest KEY_MAX_INPUT_SIZE, with 1 MB as the floor.
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                // Every track is selected so the extractor hands out audio and video samples
                // interleaved in time. tracks[i] maps the extractor's index to the muxer's.
                extractor.selectTrack(i);
                tracks[i] = muxer.addTrack(format);
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Seeking back to a sync sample makes the copy begin on a key frame, so the output may
            // start up to one key-frame interval before the chosen second.
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            // The loop ends when no sample is left (index -1) or the next sample's time reaches
            // endUs. A sample at exactly endUs is left out.
            while (extractor.getSampleTrackIndex() >= 0 && extractor.getSampleTime() < endUs) {
                buffer.clear();
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                info.presentationTimeUs = extractor.getSampleTime();
                // Only the sync flag is carried over, turned into the muxer's key-frame flag.
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                buffer.position(0);
                // readSampleData fills the buffer from offset 0 and returns the size; position and
                // limit frame just those bytes for the muxer.
                buffer.limit(info.size);
                muxer.writeSampleData(tracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            // stop finishes the MP4. If it throws, the catch returns false and save deletes the
            // file.
            muxer.stop();
            return true;
        } catch (Exception e) {
            AppLog.w("TrimmerActivity", "cannot trim " + source + ": " + e);
            return false;
        } finally {
            // Both objects are released on success and failure alike; muxer is null only if its
            // creation failed.
            extractor.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog exists only after a failed save; dismissing it here keeps it from outliving
        // the activity's window.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }
}
