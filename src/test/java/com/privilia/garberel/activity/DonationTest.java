/*
 * Tests the donation prompt, as shown by the player and by the donate screen, and the key dialog
 * that sits behind it. USERDATA preferences set the start counter and any stored email and key
 * before the app starts. The helpers find the showing prompt by its title and the key dialog by
 * its email field. In every case the test expects the key to be refused and nothing to be stored.
 * tearDown stops the radio and resets the supporter flag set through AppLog.
 */
package com.privilia.garberel.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import util.AppLog;

/** The donation prompt on the player and the donate screen, and the key check that refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class DonationTest {
    private final RadioHarness radio = new RadioHarness();
    /**
     * These are the same USERDATA preferences the app reads, so values committed here are seen
     * when the app starts.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USERDATA", 0);

    @After
    public void tearDown() {
        radio.stop();
        // The supporter override is static state in AppLog, so it must be reset here or it carries
        // into later tests.
        AppLog.setSupporterForTest(false);
    }

    /** The shown dialog titled "Support me", or null. */
    private static AlertDialog supportMe() {
        // Compares each title with the SupportMe string. String.valueOf turns a missing title into
        // the text null, so equals never throws.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d.isShowing() && d.getContext().getString(R.string.SupportMe).equals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** The shown donation key dialog, or null. */
    private static AlertDialog keyDialog() {
        // The key dialog has no title to match, so it is recognised by its email_input view.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(R.id.email_input) != null) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        // Idling after the click runs the dialog's dismissal and anything it posted to the main
        // looper.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player started once more after 9 starts (donateAfterStarts is 10); "maybe later" closes the prompt. */
    @Test
    public void theTenthStartShowsThePromptAndMaybeLaterClosesIt() {
        // The counter of 9 becomes 10 on this start, reaching the threshold. An email and key are
        // already stored, yet the prompt is still expected to show.
        prefs.edit().putInt("startCounter", 9).putString("email", "fan@example.com").putString("donationKey", "ABCD-1234").commit();
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        AlertDialog prompt = supportMe();
        // The start counter is incremented on this start before the prompt is checked.
        assertEquals(10, prefs.getInt("startCounter", 0));
        assertEquals(player.getString(R.string.DonateText), ((TextView) prompt.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals(player.getString(R.string.DonateClick), ((TextView) prompt.findViewById(R.id.dialog_link)).getText().toString());
        assertEquals(player.getString(R.string.maybe_later), prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(prompt, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(prompt.isShowing());
        // Maybe later only closes the dialog; the player stays open.
        assertFalse(player.isFinishing());
    }

    /** On the player, OK opens the key dialog; the key is refused and nothing is stored. */
    @Test
    public void thePlayersKeyDialogRefusesTheKey() {
        // A counter of 20 also brings the prompt on this start.
        prefs.edit().putInt("startCounter", 20).commit();
        radio.attachTuner(true);
        PlayerActivity player = radio.start();
        click(supportMe(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog keyDialog = keyDialog();
        ((EditText) keyDialog.findViewById(R.id.email_input)).setText("fan@example.com");
        ((EditText) keyDialog.findViewById(R.id.donation_key_input)).setText("ABCD-1234");
        click(keyDialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(keyDialog.isShowing());
        // After OK the dialog closes, but neither the email nor the key is written and no Donated
        // toast appears.
        assertFalse(prefs.contains("email") || prefs.contains("donationKey"));
        assertFalse(ShadowToast.showedToast(player.getString(R.string.Donated)));
        assertFalse(player.isFinishing());
    }

    @Test
    public void aSupporterNeverSeesThePrompt() {
        // With the supporter override on, the prompt is skipped and the counter is not
        // incremented, so it stays at 20.
        AppLog.setSupporterForTest(true);
        prefs.edit().putInt("startCounter", 20).commit();
        radio.attachTuner(true);
        radio.start();
        assertNull(supportMe());
        assertEquals(20, prefs.getInt("startCounter", 0));
    }

    @Test
    public void theDonateScreenOpensTheKeyDialogWhichReadsAPickedKeyFile() {
        // The stored values are expected to prefill the key dialog's two fields.
        prefs.edit().putString("email", "fan@example.com").putString("donationKey", "OLD").commit();
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // The prompt's image is expected to open the DonateUrl.
        supportMe().findViewById(R.id.dialog_image).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.DonateUrl)), shadowOf(activity).getNextStartedActivity().getData());
        click(supportMe(), AlertDialog.BUTTON_POSITIVE);
        // OK replaces the prompt with the key dialog that activity.dialog holds.
        assertNull(supportMe());
        AlertDialog keyDialog = activity.dialog.dialog;
        assertEquals("fan@example.com", activity.dialog.emailInput.getText().toString());
        assertEquals("OLD", activity.dialog.keyInput.getText().toString());

        Uri file = Uri.parse("content://test.files/key.txt");
        // The registered file has spaces around the key and a line break inside it. The dialog is
        // expected to strip the whitespace and join the parts into KEY-0042.
        shadowOf(activity.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("  KEY-\n0042 \n".getBytes(UTF_8)));
        keyDialog.findViewById(R.id.select_file_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // 9001 is the request code the file picker is started with. receiveResult hands the picked
        // uri back under that request.
        assertEquals(9001, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals("KEY-0042", activity.dialog.keyInput.getText().toString());

        // The QR code image opens the same DonateUrl.
        keyDialog.findViewById(R.id.qr_code_image).performClick();
        assertEquals(Uri.parse(activity.getString(R.string.DonateUrl)), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void everyKeyIsRefusedAndNothingStored() {
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        click(supportMe(), AlertDialog.BUTTON_POSITIVE);
        activity.dialog.emailInput.setText("fan@example.com");
        activity.dialog.keyInput.setText("ABCD-1234");
        click(activity.dialog.dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.dialog.dialog.isShowing());
        // On the donate screen, a refused key still closes the screen.
        assertTrue(activity.isFinishing());
        assertFalse(prefs.contains("email") || prefs.contains("donationKey"));
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.Donated)));

        // A key written by hand passes nothing.
        prefs.edit().putString("email", "fan@example.com").putString("donationKey", "ABCD-1234").commit();
        // Even with an email and key written straight into preferences, both the key check and the
        // supporter check report false.
        assertFalse(AppLog.hasDonationKey());
        assertFalse(AppLog.isSupporter());
    }
}
