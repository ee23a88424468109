/*
 * Starts the application from the manifest and checks that it registers itself as the shared
 * instance, backs the settings store with the USERDATA preferences, serves defaults before
 * anything is written, and reads back what is put through it.
 */
package com.privilia.garberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.media.AppSettings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DabsterAppTest {
    @Test
    public void startsFromManifestAndPublishesTheSettingsStore() {
        DabsterApp app = (DabsterApp) RuntimeEnvironment.getApplication();
        assertSame(app, DabsterApp.instance);
        assertTrue(app.initialized);
        AppSettings store = AppSettings.store;
        assertSame(app.getSharedPreferences("USERDATA", 0), store.prefs);

        // Defaults come from the settings screen's file.
        assertEquals(2, store.getInt("presetPages"));
        assertEquals("none", store.getString("visualization"));
        assertTrue(store.getBoolean("showSlideshow"));

        // Each put is read back through the store, and the float is also read from the raw
        // preferences, which shows that writes land in the same file the app opened.
        store.putInt("presetPages", 4);
        store.putString("visualization", "CustomScene");
        store.putFloat("pagerHeightFactor", 0.5f);
        assertEquals(4, store.getInt("presetPages"));
        assertEquals("CustomScene", store.getString("visualization"));
        assertEquals(0.5f, ((SharedPreferences) store.prefs).getFloat("pagerHeightFactor", 0), 0f);
    }
}
