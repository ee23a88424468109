/*
 * Tests the scene import screen. Without a donation key it shows a prompt that closes the screen.
 * For a supporter it starts a chooser and handles the file picked from it. The pick helper
 * registers the file's bytes with the content resolver, answers the chooser with that uri and
 * returns the dialog shown afterwards. A .dds file is expected to be copied to musicviz/custom.dds
 * and selected as the visualization; the other two names are refused.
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
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.AppSettings;
import android.widget.TextView;

import com.privilia.garberel.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import util.AppLog;

/** Importing a custom visualizer scene, behind the donation key. */
@RunWith(RobolectricTestRunner.class)
public class ImportSceneActivityTest {

    @After
    public void tearDown() {
        // Resets the static supporter override that pick turns on.
        AppLog.setSupporterForTest(false);
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void withoutDonationKeyThePromptClosesTheScreen() {
        ImportSceneActivity activity = Robolectric.buildActivity(ImportSceneActivity.class).setup().get();
        // No chooser is started when there is no key.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.please_enter_your_donation_key), message(dialog));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the prompt finishes the activity.
        assertTrue(activity.isFinishing());
    }

    /** A supporter's import screen, given the picked file of this name and text; returns its dialog. */
    private static AlertDialog pick(String name, String text) {
        // The override must be set before the activity is built, because the chooser is expected
        // to start during setup.
        AppLog.setSupporterForTest(true);
        ImportSceneActivity activity = Robolectric.buildActivity(ImportSceneActivity.class).setup().get();
        Uri uri = Uri.parse("content://test.files/" + name);
        // The stream has to be registered before receiveResult, since the activity reads the uri
        // while it handles the result.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes(UTF_8)));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void supporterImportsADdsScene() throws Exception {
        String shader = "precision mediump float;\nvoid main() {\n    gl_FragColor = vec4(1.0);\n}\n";
        AlertDialog dialog = pick("glow.dds", shader);
        assertEquals(dialog.getContext().getString(R.string.your_custom_scene_was), message(dialog));
        File custom = new File(dialog.getContext().getFilesDir(), "musicviz/custom.dds");
        // The shader text is expected to be stored unchanged, byte for byte as UTF-8.
        assertEquals(shader, new String(Files.readAllBytes(custom.toPath()), UTF_8));
        // The visualization setting switches to the custom scene.
        assertEquals("CustomScene", AppSettings.store.getString("visualization"));
    }

    @Test
    public void wrongExtensionAndEncryptedScenesAreRefused() {
        AlertDialog dialog = pick("glow.txt", "void main() {}\n");
        // The name decides here: a .txt file is refused with the select-a-scene message, whatever
        // its content.
        assertEquals(dialog.getContext().getString(R.string.please_select_a_scene_file), message(dialog));
        dialog = pick("glow.ddse", "c2NlbmU=\n");
        // A .ddse file goes through decryption. This content fails it, so the message ends with
        // the decryption error and no custom.dds is written.
        assertTrue(message(dialog).endsWith(":\nFailed to decrypt shader."));
        assertFalse(new File(dialog.getContext().getFilesDir(), "musicviz/custom.dds").exists());
        // After both refusals the visualization setting remains none.
        assertEquals("none", AppSettings.store.getString("visualization"));
    }
}
