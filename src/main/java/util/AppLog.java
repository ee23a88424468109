package util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.media.AppSettings;
import android.util.Log;

import app.dab2.SunriseSunsetController;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's one logger: every part of the app writes through it to logcat under one tag, so
 * that the About screen's log export finds all of it. It also picks the screens' themes from the
 * colour palette of the "theme" setting.
 */
public final class AppLog {
    /** The logcat tag of every line the app writes. */
    public static final String TAG = "Dabster";

    /** Set only by a test's own call: nothing in the app makes a supporter. */
    private static boolean supporterForTest;

    /** The theme each running activity was created with. */
    private static final Map<Activity, Integer> appliedThemes = new WeakHashMap<>();

    private AppLog() {
    }

    /**
     * Checks a donation key against the e-mail it was issued for. No key is made for this build,
     * so the check refuses every key.
     */
    public static boolean checkDonationKey(String email, String key) {
        return false;
    }

    /** Whether the stored "email"/"donationKey" pair passes the donation key check. */
    public static boolean hasDonationKey() {
        if (supporterForTest) {
            return true;
        }
        SharedPreferences prefs = (SharedPreferences) AppSettings.store.prefs;
        return checkDonationKey(prefs.getString("email", ""), prefs.getString("donationKey", ""));
    }

    /** Whether the person is a supporter: answered by the same key check. */
    public static boolean isSupporter() {
        return hasDonationKey();
    }

    /** For tests only: lets a test reach what lies behind the donation gate. */
    public static void setSupporterForTest(boolean supporter) {
        supporterForTest = supporter;
    }

    /** Logs a line of the app's ordinary course. */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    /** Logs a detail that helps to follow a job step by step. */
    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /** Logs a notable event. */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Logs something unexpected that the app gets over. */
    public static void warn(String message) {
        Log.w(TAG, message);
    }

    /** Logs a failure. */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** Logs a failure with the exception that caused it. */
    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    /**
     * Sets the activity's theme to the colour palette's ("a" dark, "b" light, "g" automatic: dark
     * after sunset, light after sunrise). Called before setContentView, so the layout inflates
     * with it.
     */
    public static void applyTheme(Activity activity, String palette) {
        int style = style(activity, palette, "");
        appliedThemes.put(activity, style);
        activity.setTheme(style);
    }

    /**
     * Whether the palette now gives another theme than the one the activity was created with, so
     * that the activity must be recreated (the automatic palette at sunrise and sunset).
     */
    public static boolean needsRecreate(Activity activity, String palette) {
        Integer running = appliedThemes.get(activity);
        return running == null || running != style(activity, palette, "");
    }

    /**
     * The style of the given kind ("dialog") in the palette the "theme" setting holds, so that
     * dialogs match the screen they are shown over.
     */
    public static int themeId(Context context, String kind) {
        return style(context, AppSettings.store.getString("theme"), "." + kind);
    }

    /** The style "Palette.<palette><suffix>" of res/values, with "g" standing for "a" or "b". */
    private static int style(Context context, String palette, String suffix) {
        if ("g".equals(palette)) {
            palette = isDaytime(context) ? "b" : "a";
        }
        return context.getResources().getIdentifier("Palette." + palette + suffix, "style", context.getPackageName());
    }

    /**
     * Whether it is day for the automatic palette: the sun is up (visual twilight, as the
     * sunrise/sunset tracking reckons it) at the place that tracking last stored; while no place
     * is known, whether the system is in day mode.
     */
    private static boolean isDaytime(Context context) {
        SharedPreferences prefs = (SharedPreferences) AppSettings.store.prefs;
        if (!prefs.contains("location_lat")) {
            return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    != Configuration.UI_MODE_NIGHT_YES;
        }
        return SunriseSunsetController.isSunUp(prefs.getFloat("location_lat", 0f),
                prefs.getFloat("location_lon", 0f));
    }

    // ---- PCM helper (SyncScanTask) ----

    /**
     * Reads one signed 16-bit little-endian PCM sample: the one {@code offset} frames away from
     * the byte position {@code pos}, a frame being {@code channels} samples of 2 bytes.
     * SyncScanTask scans PCM this way for a run of full-scale samples.
     */
    public static int readSample(byte[] data, int pos, int offset, int channels) {
        int index = pos + offset * 2 * channels;
        return (short) ((data[index + 1] << 8) | (data[index] & 0xff));
    }
}
