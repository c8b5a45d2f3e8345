// Stand-in for the phone's media demuxer behind MediaExtractor: Robolectric's ShadowMediaExtractor
// has no sample times, sync flags, seeking or several selected tracks. A run gives each video's
// tracks (format, sample duration, every how many samples a sync sample comes, the samples' bytes);
// this reads them as a demuxer reads a file, the selected tracks' samples in time order.
// Seeking plays SEEK_TO_PREVIOUS_SYNC, the mode the app asks for.
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class HostMediaExtractor {

    private static class Track {
        MediaFormat format;
        long sampleUs;
        int syncEvery;
        byte[][] samples;
    }

    private static final Map<String, List<Track>> videos = new HashMap<>();

    private List<Track> tracks;
    private int[] next;
    private boolean[] selected;

    public static void addTrack(String path, MediaFormat format, long sampleUs, int syncEvery, byte[][] samples) {
        Track track = new Track();
        track.format = format;
        track.sampleUs = sampleUs;
        track.syncEvery = syncEvery;
        track.samples = samples;
        if (!videos.containsKey(path)) videos.put(path, new ArrayList<Track>());
        videos.get(path).add(track);
    }

    @Resetter
    public static void reset() {
        videos.clear();
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        tracks = videos.get(path);
        if (tracks == null) throw new IOException("Failed to instantiate extractor.");
        next = new int[tracks.size()];
        selected = new boolean[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return tracks.get(index).format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected[index] = true;
    }

    /**
     * Any other mode throws here, while MediaExtractor also seeks with SEEK_TO_NEXT_SYNC and
     * SEEK_TO_CLOSEST_SYNC.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (mode != MediaExtractor.SEEK_TO_PREVIOUS_SYNC) throw new UnsupportedOperationException("seek mode " + mode);
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            int at = (int) Math.min(timeUs / track.sampleUs, track.samples.length - 1);
            next[i] = at - at % track.syncEvery;
        }
    }

    // the selected track whose next sample comes first; -1 when they are all read
    private int current() {
        int first = -1;
        for (int i = 0; i < tracks.size(); i++) {
            if (selected[i] && next[i] < tracks.get(i).samples.length && (first < 0 || time(i) < time(first))) first = i;
        }
        return first;
    }

    private long time(int track) {
        return next[track] * tracks.get(track).sampleUs;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected long getSampleTime() {
        int i = current();
        return i < 0 ? -1 : time(i);
    }

    @Implementation
    protected int getSampleFlags() {
        int i = current();
        return i < 0 ? -1 : next[i] % tracks.get(i).syncEvery == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int i = current();
        if (i < 0) return -1;
        byte[] sample = tracks.get(i).samples[next[i]];
        for (int b = 0; b < sample.length; b++) buffer.put(offset + b, sample[b]);
        buffer.limit(offset + sample.length);
        buffer.position(offset);
        return sample.length;
    }

    @Implementation
    protected boolean advance() {
        int i = current();
        if (i < 0) return false;
        next[i]++;
        return true;
    }
}
