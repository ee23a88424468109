/*
 * Checks the about screen in Robolectric: the header, clickable links that open an ACTION_VIEW
 * intent, and the up button closing the screen. It also checks the log export, which writes
 * logcat.txt into the external files folder and reports the outcome in a TextView. The two export
 * tests poll that TextView with awaitOutcome until its text changes from the running message.
 */
package com.privilia.garberel.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.privilia.garberel.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.AppLog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void opensWithHeaderAndLinksAndUpCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String header = ((TextView) about.findViewById(R.id.txAboutHeader)).getText().toString();
        // The header must begin with the app name and a colon. The header itself is the assertion
        // message, so a failure shows what was found.
        assertTrue(header, header.startsWith(about.getString(R.string.app_name) + ":"));

        TextView text = about.findViewById(R.id.about_dabdream);
        // LinkMovementMethod is what makes the URL spans clickable. Clicking the first span must
        // start an ACTION_VIEW for exactly that span's URL.
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertTrue(links.length > 0);
        links[0].onClick(text);
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(links[0].getURL(), opened.getDataString());

        ActionBar bar = about.getSupportActionBar();
        // Up must be enabled on the action bar. Selecting android.R.id.home is then expected to
        // finish the activity.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void exportWritesTheLogAndSaysWhere() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Logs a marker through AppLog before the export, so the exported file can be searched for
        // that line.
        AppLog.log("export test marker");
        TextView result = about.findViewById(R.id.exportLogcatResult);
        about.findViewById(R.id.exportLogcat).performClick();
        // The running text is set synchronously when the button is clicked, before the worker has
        // finished.
        assertEquals("Running: please wait for execution to finish...", result.getText().toString());

        File file = new File(about.getExternalFilesDir(null), "logcat.txt");
        assertEquals(about.getString(R.string.exportLogcatDone, file.getAbsolutePath()), awaitOutcome(result));
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log.contains("I/" + AppLog.TAG + ": export test marker"));
    }

    @Test
    public void failedExportShowsTheFailure() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A folder where the log file should go: the file cannot be written.
        assertTrue(new File(about.getExternalFilesDir(null), "logcat.txt").mkdir());
        TextView result = about.findViewById(R.id.exportLogcatResult);
        about.findViewById(R.id.exportLogcat).performClick();
        String outcome = awaitOutcome(result);
        // Only the prefix is compared, built by formatting the failure string with an empty
        // argument, because the text that follows varies.
        assertTrue(outcome, outcome.startsWith(about.getString(R.string.exportLogcatFailed, "")));
    }

    /** Runs the main looper until the worker has posted the export's outcome. */
    private static String awaitOutcome(TextView result) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about five seconds in all. Sleeping lets the worker run,
        // and idling applies the result it posted. Whatever text is shown at the end is returned,
        // so a timeout surfaces as a mismatched assertion.
        String running = result.getText().toString();
        for (int i = 0; i < 200 && result.getText().toString().equals(running); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.getText().toString();
    }
}
