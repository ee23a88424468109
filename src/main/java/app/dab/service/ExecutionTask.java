package app.dab.service;

import android.app.Activity;
import android.support.v4.media.AppSettings;
import android.widget.TextView;

import com.privilia.garberel.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import util.AppLog;

/**
 * The About screen's log export. It runs the phone's logcat program, which dumps the log (the
 * app's own lines included, see AppLog) and ends, writes what it prints to logcat.txt in the app's
 * external files folder, where a person can fetch it, and shows the outcome in the screen's result
 * text. It runs on a worker thread (ClickAction starts it) because the dump takes a while.
 */
public final class ExecutionTask implements Runnable {
    /** The export job (AppSettings kind 19): the screen and its result text view. */
    public final AppSettings job;

    public ExecutionTask(AppSettings job) {
        this.job = job;
    }

    @Override
    public void run() {
        final Activity activity = (Activity) job.context;
        final TextView result = (TextView) job.prefs;
        File file = new File(activity.getExternalFilesDir(null), "logcat.txt");
        String outcome;
        try (OutputStream out = new FileOutputStream(file)) {
            Process logcat = new ProcessBuilder("logcat", "-d").start();
            try (InputStream in = logcat.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            int code = logcat.waitFor();
            outcome = code == 0
                    ? activity.getString(R.string.exportLogcatDone, file.getAbsolutePath())
                    : activity.getString(R.string.exportLogcatFailed, "logcat exit code " + code);
        } catch (Exception e) {
            outcome = activity.getString(R.string.exportLogcatFailed, e.getMessage());
        }
        AppLog.log("ExecutionTask: " + outcome);
        final String text = outcome;
        // A view may only be changed on the UI thread.
        activity.runOnUiThread(() -> result.setText(text));
    }
}
