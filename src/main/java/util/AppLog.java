package util;

import android.util.Log;

/**
 * The app's one logger: every part of the app writes through it to logcat under one tag, so
 * that the About screen's log export finds all of it.
 */
public final class AppLog {
    /** The logcat tag of every line the app writes. */
    public static final String TAG = "Dabster";

    private AppLog() {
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
}
