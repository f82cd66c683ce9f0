/*
 * Settings activity whose toolbar navigation and back button both close the screen with a slide
 * animation and a notice that settings have been applied. SettingsFragment shows the preferences
 * from app_preferences: the maximum-downloads list shows its chosen entry as summary, the download
 * folder is picked with FilePicker and stored in the default shared preferences, and the app
 * version is read from the package info.
 */
package com.mineren.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.mineren.app.MyApp;
import com.mineren.app.R;
import com.mineren.app.utils.ApiHelper;
import com.mineren.app.utils.Logger;
import com.nononsenseapps.filepicker.Utils;

import java.io.File;

/**
 * Settings screen. The preference fragment is added once the storage permissions are held, at
 * once or when the prompt grants them.
 */
public class Settings extends AppCompatActivity {
    private Toolbar toolbar;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        MyApp.getInstance().trackScreenView(Settings.class.getSimpleName());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener((this::onNavigationClick));

        // If the permissions are missing, the activity returns here without a fragment and shows
        // only the toolbar until onRequestPermissionsResult adds it.
        if (!ApiHelper.hasPermissions(this, Splash.permissions)) {
            ApiHelper.requestPermissions(this, Splash.permissions);
            MyApp.getInstance().trackEvent(Settings.class.getSimpleName(), "request_permission", "");
            return;
        }
        // Load settings fragment.
        if (savedInstanceState == null) {
            // Only on a fresh start: after recreation the fragment manager restores the fragment
            // already added, and adding another would stack a second copy.
            SettingsFragment fragment = new SettingsFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.pref_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after the prompt closes, with the same permission check as onCreate; results for
        // any other request code are ignored.
        if (requestCode == ApiHelper.PERMISSION_REQUEST_CODE && ApiHelper.hasPermissions(this, Splash.permissions)) {
            getSupportFragmentManager().beginTransaction().add(R.id.pref_container, new SettingsFragment()).commit();
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Shown on every exit through back, including the toolbar's navigation button, which calls
        // this method.
        Toast toast = Toast.makeText(this, R.string.settings_applied_notice, Toast.LENGTH_SHORT);
        toast.show();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Kept so onActivityResult can update its summary after a folder is picked.
         */
        private Preference downloadPathPreference;



        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            addPreferencesFromResource(R.xml.app_preferences);

            ListPreference downloadMaxPreference = (ListPreference) findPreference(getString(R.string.key_download_max));
            downloadMaxPreference.setOnPreferenceChangeListener(onChangeListener);
            // The listener runs only on changes, so it is called once by hand with the stored
            // value to fill the summary on first display.
            onChangeListener.onPreferenceChange(downloadMaxPreference,
                    com.mineren.app.utils.Prefs.getDownloadMax(downloadMaxPreference.getContext()));

            downloadPathPreference = findPreference(getString(R.string.key_download_path));
            // The summary shows the current download folder.
            downloadPathPreference.setSummary(com.mineren.app.utils.Prefs.getDownloadPath(downloadPathPreference.getContext()));

            Preference appVersion = findPreference(getString(R.string.key_version));
            // get version name
            try {
                PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                // For example, versionName 1.2 with versionCode 12 gives a summary starting "1.2
                // (12)".
                appVersion.setSummary(packageInfo.versionName + " (" + packageInfo.versionCode + ") - Release by Example Builder");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Without package info the row is hidden rather than left blank.
                appVersion.setVisible(false);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            Logger.logDebug("onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
            Logger.logDebug(Environment.getExternalStorageDirectory().toString());
            // 12 is the request code used in onPreferenceTreeClick; a cancelled picker changes
            // nothing.
            if (requestCode == 12 && resultCode == Activity.RESULT_OK && data.getData() != null) {
                // The picker's URI is turned into a File so its absolute path can be stored.
                File location = Utils.getFileForUri(data.getData());
                String selectedDownloadLocation = location.getAbsolutePath();
                // The path is written under key_download_path and then read back for the summary,
                // with ApiHelper.getDefaultDownloadPath as the fallback.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(getString(R.string.key_download_path), selectedDownloadLocation).apply();
                // Set summary
                downloadPathPreference.setSummary(android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(downloadPathPreference.getContext())
                        .getString(downloadPathPreference.getKey(), ApiHelper.getDefaultDownloadPath()));

            }
        }

        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            Logger.logMessage("onPreferenceTreeClick() called with: preference = [" + preference + "]");
            // Only the download path row opens the folder picker, started with request code 12 so
            // onActivityResult recognises its result.
            if (preference.getKey().equals(getString(R.string.key_download_path))) {
                Intent i = new Intent(getActivity(), FilePicker.class);
                // single directory selection, creating new directories allowed
                i.putExtra(FilePicker.EXTRA_ALLOW_MULTIPLE, false);
                i.putExtra(FilePicker.EXTRA_ALLOW_CREATE_DIR, true);
                i.putExtra(FilePicker.EXTRA_MODE, FilePicker.MODE_DIR);
                startActivityForResult(i, 12);

            }
            // The default click handling still runs for every preference, including the download
            // path row.
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Instance listener that delegates to the static updateSummary; attached to the
         * maximum-downloads list.
         */
        Preference.OnPreferenceChangeListener onChangeListener = (preference, value) -> updateSummary(preference, value);

        /**
         * A list preference shows the entry label for its value, or no summary when the value is
         * not among its values; other preferences show the value as text. For example, with values
         * "1","3" and entries "One","Three", value "3" gives index 1 and summary "Three", while
         * "5" gives -1 and no summary.
         */
        private static boolean updateSummary(Preference preference, Object value) {
            String stringValue = value.toString();
            CharSequence summary = stringValue;

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                if (prefIndex >= 0) {
                    summary = listPreference.getEntries()[prefIndex];

                } else {
                    summary = null;
                }
            }
            preference.setSummary(summary);
            // Returning true lets the new value be saved.
            return true;
        }

    }
}
