package com.privilia.garberel.activity;

import android.os.Bundle;
import android.support.v4.media.AppSettings;

import androidx.preference.PreferenceFragmentCompat;

import com.privilia.garberel.R;

import androidx.appcompat.app.AppCompatActivity;
import util.AppLog;

/**
 * The settings screen, opened by the player's settings button: every setting of res/xml
 * /preferences.xml over the "USERDATA" store. A change is written to that store at once, where
 * AppSettings.store (and the player's preference listener) read it.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.applyTheme(this, AppSettings.store.getString("theme"));
        // On recreation the fragment manager brings the list back itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    /** The list of settings, kept in the "USERDATA" store rather than the default one. */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName("USERDATA");
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
