/*
 * Shows a support dialog with a QR image and a link each time the screen resumes, until a donation
 * dialog reports itself checked, and fills that dialog's key field from a file the user picks. The
 * file result arrives in onActivityResult, which goes on only when the request code, the result,
 * the URI and a checked dialog are all present. readPasteFile then reads the content through the
 * content resolver.
 */
package com.privilia.garberel.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.garberel.R;

import util.AppLog;

import app.dab.ui.ClickAction;
import app.dab.ui.DonationDialog;
import app.dab.ui.MessageDialog;

import app.viewpager.PagerEventHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import androidx.appcompat.app.AppCompatActivity;

public class DonateActivity extends AppCompatActivity {
    public String source;
    public DonateActivity activity;
    public DonationDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // The caller names itself in the "source" extra; the value is null if the extra is absent.
        source = getIntent().getStringExtra("source");
    }

    @Override
    public final void onResume() {
        super.onResume();
        // This check runs on every resume, so the dialog reappears after each return to the screen
        // while dialog is null or unchecked.
        if (this.dialog==null || !this.dialog.checked) {
            final PagerEventHandler callback = new PagerEventHandler(5, this);
            final MessageDialog alert = new MessageDialog(
                    false,
                    this
                    , getString(R.string.SupportMe)
                    , callback
            );
            if ("PlayerActivity".equals(source)) {
                alert.setPositiveButton(getString(R.string.ok));
                alert.setNegativeButton(getString(R.string.maybe_later));
            } else {
                alert.setPositiveButton(getString(R.string.ok));
                alert.setNegativeButton(getString(R.string.maybe_later));
            }
            alert.setMessage(getString(R.string.DonateText));
            final Drawable imgKofi = getDrawable(R.drawable.qrcode);
            final ImageView image = alert.imageView;
            image.setVisibility(View.VISIBLE);
            image.setImageDrawable(imgKofi);
            final String msgDonateClick = getString(R.string.DonateClick);
            final String urlDonateClick = getString(R.string.DonateUrl);
            // The image and the link open the same URL through ClickAction; only the last argument
            // differs, 0 for the image and 1 for the link.
            alert.imageView.setOnClickListener(
                    new ClickAction(alert, urlDonateClick, 0));
            final View linkView = alert.linkView;
            alert.linkView.setText(msgDonateClick);
            linkView.setOnClickListener(
                    new ClickAction(alert, urlDonateClick, 1));
            linkView.setVisibility(View.VISIBLE);
            alert.show();
            return;
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 9001) return;
        if (resultCode != RESULT_OK) return;  // user cancelled

        if (data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The key is written into the dialog's own field, so there is nowhere to put it unless the
        // dialog exists and is checked.
        if (dialog == null || !dialog.checked) return;
        Context context = dialog.activity;
        readPasteFile(context, uri, dialog);
    }

    /**
     * Lines are appended with no separator and the result is trimmed, so a file holding "ab", "cd"
     * and a trailing newline yields "abcd". Any exception, including a failed open, is logged and
     * shown as a short toast, and the keyInput text is left unchanged.
     */
    private static void readPasteFile(Context context, Uri uri, DonationDialog donationDialog) {
        if (uri == null) return;
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {

            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            TextView keyInput = donationDialog.keyInput;
            if (keyInput != null) {
                keyInput.setText(builder.toString().trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.error("DonateDialog: Error reading selected file err=" + e.getMessage());
            Toast.makeText(context, "Error reading file", Toast.LENGTH_SHORT).show();
        }
    }
}
