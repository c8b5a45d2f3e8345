/*
 * Hosts a preference screen built from R.xml.preference and fills three entries at runtime. The
 * resolution list comes from the comma-separated mediaCodec_info string saved by the resolution
 * probe. The save-folder list comes from the directories in the external storage root. The
 * bubble-menu scale slider shows its value as a percentage and sends ScreenService a scale action
 * on each change. The activity finishes itself on pause, stop and destroy.
 */
package com.syrafen.ezscreencorder.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.syrafen.ezscreencorder.R;
import com.syrafen.ezscreencorder.service.ScreenService;
import com.syrafen.ezscreencorder.utilities.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jayschwa.android.preference.SliderPreference;

public class SettingActivity extends PreferenceActivity {

    /**
     * This fragment shows the app preferences.
     */
    public static  class SettingsFragment extends PreferenceFragment {
        /**
         * Starts false and is not set anywhere here, so onCreate builds the resolution list from
         * mediaCodec_info rather than cam_info.
         */
        boolean useCameraInfo = false;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.preference);
//            using ListPreference
            final ListPreference listPreference = (ListPreference)findPreference("pf_cat_video_res");
            if(useCameraInfo) {
                String camera_list = preferences.getString("cam_info", null);
                if(camera_list!=null && !camera_list.equals("")) {
                    AppLog.debug("SettingActivity", "Successfully retrieve CamInfo");
                    String[] stored_list = camera_list.split(",");
                    int defaultIndex = 0;
                    for (int i = 0; i < stored_list.length; i++) {
                        if (stored_list[i].equals("1280x720")) {
                            defaultIndex = i;
                        }
                    }
                    listPreference.setEntries(stored_list);
                    listPreference.setEntryValues(stored_list);
                    if(listPreference.getValue()==null)
                        listPreference.setValueIndex(defaultIndex);
                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            preference.setSummary(newValue.toString());
                            return true;
                        }
                    });
                }
            } else {
                String stored_list_config = preferences.getString("mediaCodec_info", null);
                // A missing or empty string leaves the XML-defined entries untouched and attaches
                // no summary listener.
                if(stored_list_config!=null && !stored_list_config.equals("")) {
                    AppLog.debug("SettingActivity", "Successfully retrieve mediaCodec_info");
                    String[] stored_list = stored_list_config.split(",");
                    int defaultIndex = 0;
                    for (int i = 0; i < stored_list.length; i++) {
                        AppLog.debug("SettingActivity", "get stored_list:" + stored_list[i]);
                        // 1280x720 becomes the default when it is present. With
                        // "1920x1080,1280x720,720x480" the index is 1, and it stays 0 when
                        // 1280x720 is absent.
                        if (stored_list[i].equals("1280x720")) {
                            defaultIndex = i;
                            AppLog.debug("SettingActivity", "Successfully find 1280x720");
                        }
                    }
                    listPreference.setEntries(stored_list);
                    listPreference.setEntryValues(stored_list);
                    // The default is applied only when no value is stored, so an earlier choice is
                    // kept even if it is no longer among the entries.
                    if(listPreference.getValue()==null)
                        listPreference.setValueIndex(defaultIndex);
                    listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            // Returning true lets the new value persist.
                            preference.setSummary(newValue.toString());
                            return true;
                        }
                    });
                }
            }


            final ListPreference  listPreference_directory = (ListPreference)findPreference("pf_cat_dir_list");
//            list the folders in the external storage root
            String path = Environment.getExternalStorageDirectory().toString();
            File[] fileList = new File(path).listFiles();
            List<CharSequence> folder_list = new ArrayList<>();
            // ScreenService.appTitle is always entry 0, which makes it the default folder.
            folder_list.add(ScreenService.appTitle);
            if(fileList!=null) {
                for (File file : fileList) {
                    // Folders whose name contains ScreenCorder are left out. A null listFiles
                    // result, as with unreadable storage, leaves only the app folder.
                    if (file.isDirectory() && !file.getName().contains("ScreenCorder"))
                        folder_list.add(file.getName());
                }
            }
//              convert to CharSequence list so that can be assigned to ListPreference
            CharSequence[] folder_csl_1 = folder_list.toArray(new CharSequence[folder_list.size()]);
            listPreference_directory.setEntries(folder_csl_1);
            listPreference_directory.setEntryValues(folder_csl_1);
            // The default is set before the summary, so getValue below is non-null.
            if(listPreference_directory.getValue()==null)
                listPreference_directory.setValueIndex(0);
//            show the full path as summary, initially and on change
            listPreference_directory.setSummary(Environment.getExternalStorageDirectory().toString()+
                    "/"+listPreference_directory.getValue().toString());
            listPreference_directory.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary is the storage root plus the chosen name, for example root +
                    // "/Movies".
                    preference.setSummary(Environment.getExternalStorageDirectory().toString()
                            +"/"+newValue.toString());
                    return true;
                }
            });


            final SliderPreference sp_scale = (SliderPreference)findPreference("pf_cat_scale_bubble_menu");
            // The stored float is multiplied by 200 for display, so 0.5 shows as 100% and 0.75 as
            // 150%.
            sp_scale.setSummary((Math.round(sp_scale.getValue() * 200)+ "%"));
            sp_scale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is turned back into a float through its string form. After the
                    // summary is updated, the scale_menu action is sent to ScreenService, and
                    // returning true stores the value.
                    preference.setSummary((Math.round(Float.valueOf(newValue.toString())*200)+"%"));
                    Intent intent = new Intent("com.example.screenrecorder.action.scale_menu");
                    intent.setClass(getActivity(), ScreenService.class);
                    getActivity().startService(intent);
                    return true;
                }
            });
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause and on stop means any departure, including a switch to another app,
        // closes the settings screen.
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        finish();
    }
}
