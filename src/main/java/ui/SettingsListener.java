package ui;

import android.content.SharedPreferences;
import android.support.v4.media.AppSettings;

import com.privilia.garberel.activity.PlayerActivity;

import java.util.Arrays;
import java.util.List;

import app.dab.PcmPlaybackThread;

/**
 * Lets settings changes take effect while the app runs. Kind 0 (the player): a change to a
 * setting the player applies when it is created makes it recreate itself when it next resumes.
 * Kind 1 (a PCM playback thread): the live audio settings are applied at once.
 */
public final class SettingsListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** The settings the player reads when it is created. */
    static final List<String> PLAYER_KEYS = Arrays.asList("theme", "visualization", "menuTop", "dlsTop",
            "hidePresets", "showSlideshow", "presetPages", "presetsPerPage", "dlsPopupDuration",
            "slideshowTransparency", "showClock");

    public final int kind;
    public final Object owner;

    public SettingsListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (kind == 0) {
            if (PLAYER_KEYS.contains(key)) {
                ((PlayerActivity) owner).pendingRecreate = true;
            }
            return;
        }
        PcmPlaybackThread thread = (PcmPlaybackThread) owner;
        if ("agc".equals(key)) {
            thread.agcEnabled = AppSettings.store.getBoolean("agc");
        } else if ("suppressNoise".equals(key)) {
            thread.suppressNoise = AppSettings.store.getBoolean("suppressNoise");
        } else if ("stuttering".equals(key)) {
            thread.stutterMode = AppSettings.store.getBoolean("stuttering") ? 1 : 0;
        } else if ("volume".equals(key)) {
            thread.applyVolume(prefs.getInt("volume", 100) / 100.0f);
        }
    }
}
