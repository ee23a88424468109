/*
 * Opens the settings screen under Robolectric, checks that a preference exists for every key in
 * KEYS, and then works two preferences through the real UI. After each tap it reads the shared
 * AppSettings.store to confirm the change was written. The switch check compares against the value
 * read before the tap, so it holds whichever way the setting started. The theme check picks the
 * second entry of the chooser dialog.
 */
package com.privilia.garberel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.media.AppSettings;
import android.widget.ListView;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Every setting the app reads that a person sets. */
    private static final String[] KEYS = {"theme", "visualization", "presetsPerPage", "presetPages", "hidePresets",
            "dlsPopupDuration", "slideshowTransparency", "dimSlideshowBrightness", "volume", "dls_position_info_x",
            "dls_position_info_y", "showSlideshow", "dimSlideshow", "showClock", "menuTop", "dlsTop",
            "serviceFollowing", "agc", "suppressNoise", "stuttering", "muteAudioFocusLoss", "finishFocus",
            "finishBack"};

    @Test
    public void showsEverySettingAndWritesChangesToTheStore() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The fragment is found under the content view id, so this relies on the activity placing
        // its preference fragment there.
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        for (String key : KEYS) {
            assertNotNull(key, list.findPreference(key));
        }

        boolean showSlideshow = AppSettings.store.getBoolean("showSlideshow");
        clickRow(list, "showSlideshow");
        assertEquals(!showSlideshow, AppSettings.store.getBoolean("showSlideshow"));

        clickRow(list, "theme");
        DialogFragment chooser = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        ListView entries = ((AlertDialog) chooser.getDialog()).getListView();
        // Position 1 is the chooser's second row. The looper idle lets the dialog's click handler
        // write the value before the store is read.
        entries.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("b", AppSettings.store.getString("theme"));
    }

    /** Scrolls the setting's row into view and taps it. */
    private static void clickRow(PreferenceFragmentCompat list, String key) {
        RecyclerView rows = list.getListView();
        // The preference adapter implements PreferencePositionCallback, which maps a key to its
        // row position in the list.
        int position = ((PreferenceGroup.PreferencePositionCallback) rows.getAdapter()).getPreferenceAdapterPosition(key);
        rows.scrollToPosition(position);
        // The 100 ms idle lets the RecyclerView lay out after scrolling, so the row's view holder
        // exists; if it is still null, the assertion fails with the key.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(position);
        assertTrue(key, row != null && row.itemView.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
