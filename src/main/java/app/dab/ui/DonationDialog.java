/*
 * Builds a non-cancelable donation-key dialog whose email and key fields are prefilled from the
 * shared preferences under "email" and "donationKey". The file button, the QR image and the
 * get-key text each get a DonateClickListener: action 0 opens a file picker and actions 1 and 2
 * open the donation URL. The OK button is wired only when the dialog is shown, through
 * DonateDialogShowListener, and Cancel is handled by a DonationClickListener of kind 1.
 */
package app.dab.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.garberel.R;

import util.AppLog;

public final class DonationDialog {
    public final AlertDialog dialog;
    public final Activity activity;
    public final DonationKeyCallback callback;
    public final EditText emailInput;
    public final EditText keyInput;

    public boolean checked = false;

    public DonationDialog(Activity activity, DonationKeyCallback callback) {
        this.activity = activity;
        this.callback = callback;

        // The theme comes from AppLog.themeId for "dialog". With setCancelable(false), the back
        // key and taps outside do not close the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppLog.themeId(activity, "dialog"))
                .setTitle("Donation Key")
                .setCancelable(false)
                .setIcon(R.drawable.radio);

        // The null listener here, with the real one set directly on the button in
        // DonateDialogShowListener, stops the dialog from dismissing itself when OK is pressed.
        builder.setPositiveButton(android.R.string.ok, null);

        builder.setNegativeButton(android.R.string.cancel, new listeners.DonationClickListener(1, this));

        // Inflated from the builder's context so the layout picks up the dialog theme, and with a
        // null parent because the dialog takes the view through setView.
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_donationkey, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        this.dialog = dialog;
        this.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);

        EditText emailInput = view.findViewById(R.id.email_input);
        this.emailInput = emailInput;
        emailInput.setText(((SharedPreferences) android.support.v4.media.AppSettings.store.prefs).getString("email", ""));

        EditText keyInput = view.findViewById(R.id.donation_key_input);
        this.keyInput = keyInput;
        keyInput.setText(((SharedPreferences) android.support.v4.media.AppSettings.store.prefs).getString("donationKey", ""));

        ImageButton selectFileButton = view.findViewById(R.id.select_file_button);
        DonateClickListener dialogClickListener = new DonateClickListener(this, 0);
        selectFileButton.setOnClickListener(dialogClickListener);

        dialog.setOnShowListener(new DonateDialogShowListener(this, activity));

        ImageView qrCodeImage = view.findViewById(R.id.qr_code_image);
        DonateClickListener openUrlClickListener = new DonateClickListener(this, 1);
        qrCodeImage.setOnClickListener(openUrlClickListener);

        TextView getKeyText = view.findViewById(R.id.get_donation_key_text);
        DonateClickListener openUrlClickListener2 = new DonateClickListener(this, 2);
        getKeyText.setOnClickListener(openUrlClickListener2);
    }

    /**
     * Reads the URL from the DonateUrl string resource and opens it with an ACTION_VIEW intent. If
     * starting the activity fails, for example with no browser installed, a short toast shows the
     * error message.
     */
    public static void openDonationUrl(DonationDialog dialog) {
        Activity activity = dialog.activity;
        String donateUrl = activity.getString(R.string.DonateUrl);
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(donateUrl));
            activity.startActivity(intent);
        } catch (Exception err) {
            Toast.makeText(activity, "Could not open URL: " + err.getMessage(), 0).show();
        }
    }
}
