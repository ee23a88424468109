/*
 * Click listener for the donation dialog's controls. Action 0 opens the system document picker for
 * a plain-text file, and any other action opens the donation URL through
 * DonationDialog.openDonationUrl.
 */
package app.dab.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import util.AppLog;

public final class DonateClickListener implements View.OnClickListener {
    public final int action;
    public final DonationDialog dialog;

    public DonateClickListener(DonationDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view2) {
        int action = this.action;

        if (action == 0) {
            Activity activity = this.dialog.activity;
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("text/plain");

            try {
                // Request code 9001 identifies this pick in the activity's onActivityResult. A
                // failure, such as no app handling OPEN_DOCUMENT, becomes a short toast and a log
                // line instead of an exception.
                activity.startActivityForResult(intent, 9001);
            } catch (Exception err) {
                Toast.makeText(activity, "No File Manager found", 0).show();
                AppLog.log("DonateDialog: Error opening file selector err=" + err.getMessage());
            }
        } else if (action == 1) {
            DonationDialog.openDonationUrl(this.dialog);
        } else {
            DonationDialog.openDonationUrl(this.dialog);
        }
    }
}
