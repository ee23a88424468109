/*
 * Once the donation dialog is shown, gives its positive button (-1 is
 * DialogInterface.BUTTON_POSITIVE) a new click listener built from this object, since an
 * AlertDialog's buttons exist only after it is shown.
 */
package app.dab.ui;

import android.app.Activity;
import android.content.DialogInterface;

public final class DonateDialogShowListener implements DialogInterface.OnShowListener {
    public final DonationDialog donationDialog;
    public final Activity activity;

    public DonateDialogShowListener(DonationDialog donationDialog, Activity activity) {
        this.donationDialog = donationDialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        this.donationDialog.dialog.getButton(-1).setOnClickListener(new com.google.android.material.datepicker.l_2(6, this));
    }
}
