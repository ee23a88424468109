package android.support.v4.media;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.privilia.garberel.R;

/**
 * The app's settings store over the "USERDATA" preferences. DabsterApp publishes one as {@link #d}
 * and sets {@link #b} (the application context) and {@link #c} (the preferences). Each key's
 * default lives in res/xml/preferences.xml, the file the settings screen shows; the typed getters
 * take only a key and find the defaults written there on first use.
 * <p>
 * Kind 19 is another role: the About screen's log export job, handed to app.dab.service
 * .ExecutionTask; there {@link #b} is the screen and {@link #c} the text view for the outcome.
 */
public class d_2 {
    /** The store DabsterApp publishes. */
    public static d_2 d;

    /** The kind of this object, as the caller built it (21: the settings store). */
    public final int a;
    /** The application context (kind 21); the screen the log export runs for (kind 19). */
    public Object b;
    /** The "USERDATA" SharedPreferences (kind 21); the TextView for the export's outcome (kind 19). */
    public Object c;

    private boolean defaultsWritten;

    public d_2(int kind, boolean unused) {
        this.a = kind;
    }

    /** A log export job (kind 19): its outcome is shown in result on activity. */
    public d_2(Activity activity, TextView result, int kind, boolean unused) {
        this.a = kind;
        this.b = activity;
        this.c = result;
    }

    /** The preferences, with the settings screen's defaults written into them once. */
    private SharedPreferences prefs() {
        if (!defaultsWritten) {
            PreferenceManager.setDefaultValues((Context) b, "USERDATA", Context.MODE_PRIVATE, R.xml.preferences, false);
            defaultsWritten = true;
        }
        return (SharedPreferences) c;
    }

    /** A boolean setting. */
    public boolean v(String key) {
        return prefs().getBoolean(key, false);
    }

    /** An int setting. */
    public int w(String key) {
        return prefs().getInt(key, 0);
    }

    /** A String setting. */
    public String y(String key) {
        return prefs().getString(key, "");
    }

    /** Stores a float setting. */
    public void N(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    /** Stores an int setting. */
    public void O(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Stores a String setting. */
    public void P(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
