package com.privilia.garberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.media.d_2;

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
        d_2 store = d_2.d;
        assertSame(app.getSharedPreferences("USERDATA", 0), store.c);

        // Defaults come from the settings screen's file.
        assertEquals(2, store.w("presetPages"));
        assertEquals("none", store.y("visualization"));
        assertTrue(store.v("showSlideshow"));

        store.O("presetPages", 4);
        store.P("visualization", "CustomScene");
        store.N("pagerHeightFactor", 0.5f);
        assertEquals(4, store.w("presetPages"));
        assertEquals("CustomScene", store.y("visualization"));
        assertEquals(0.5f, ((SharedPreferences) store.c).getFloat("pagerHeightFactor", 0), 0f);
    }
}
