package android.support.v4.media;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.privilia.garberel.R;

/**
 * The app's settings store over the "USERDATA" preferences. DabsterApp publishes one as {@link #store}
 * and sets {@link #context} (the application context) and {@link #prefs} (the preferences). Each key's
 * default lives in res/xml/preferences.xml, the file the settings screen shows; the typed getters
 * take only a key and find the defaults written there on first use.
 * <p>
 * Kind 19 is another role: the About screen's log export job, handed to app.dab.service
 * .ExecutionTask; there {@link #context} is the screen and {@link #prefs} the text view for the outcome.
 */
public class AppSettings {
    /** The store DabsterApp publishes. */
    public static AppSettings store;

    /** The kind of this object, as the caller built it (21: the settings store). */
    public final int kind;
    /** The application context (kind 21); the screen the log export runs for (kind 19). */
    public Object context;
    /** The "USERDATA" SharedPreferences (kind 21); the TextView for the export's outcome (kind 19). */
    public Object prefs;

    private boolean defaultsWritten;

    public AppSettings(int kind, boolean unused) {
        this.kind = kind;
    }

    /** A log export job (kind 19): its outcome is shown in result on activity. */
    public AppSettings(Activity activity, TextView result, int kind, boolean unused) {
        this.kind = kind;
        this.context = activity;
        this.prefs = result;
    }

    /** The preferences, with the settings screen's defaults written into them once. */
    private SharedPreferences preferences() {
        if (!defaultsWritten) {
            PreferenceManager.setDefaultValues((Context) context, "USERDATA", Context.MODE_PRIVATE, R.xml.preferences, false);
            defaultsWritten = true;
        }
        return (SharedPreferences) prefs;
    }

    /** A boolean setting. */
    public boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    /** An int setting. */
    public int getInt(String key) {
        return preferences().getInt(key, 0);
    }

    /** A String setting. */
    public String getString(String key) {
        return preferences().getString(key, "");
    }

    /** Stores a float setting. */
    public void putFloat(String key, float value) {
        preferences().edit().putFloat(key, value).apply();
    }

    /** Stores an int setting. */
    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    /** Stores a String setting. */
    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }
}
