package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.d_2;
import android.util.Log;

/**
 * The app's one logger: every part of the app writes through it to logcat under one tag, so
 * that the About screen's log export finds all of it.
 */
public final class AppLog {
    /** The logcat tag of every line the app writes. */
    public static final String TAG = "Dabster";

    /** Set only by a test's own call: nothing in the app makes a supporter. */
    private static boolean supporterForTest;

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
        SharedPreferences prefs = (SharedPreferences) d_2.d.c;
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

    /** Logs a detail at debug level; the short name some callers use. */
    public static void h(String message) {
        debug(message);
    }

    /** Logs a notable event. */
    public static void info(String message) {
        Log.i(TAG, message);
    }

    /** Logs something unexpected that the app gets over. */
    public static void warn(String message) {
        Log.w(TAG, message);
    }

    /** Logs something unexpected that the app gets over; the other name some callers use. */
    public static void warning(String message) {
        warn(message);
    }

    /** Logs a failure. */
    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** Logs a failure with the exception that caused it. */
    public static void error(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }

    /** Logs a failure; the other name some callers use. */
    public static void logError(String message) {
        error(message);
    }

    /** The style resource of the given name (e.g. "dialog"), or 0 (the context's default) where there is none. */
    public static int themeId(Context context, String name) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }
}
