package listeners;

import android.content.DialogInterface;

import app.dab.ui.DonationDialog;

/**
 * Kind 1 is the cancel button of the donation key dialog: the dialog closes and its callback
 * learns that no key was given.
 */
public final class DonationClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DonationClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 1: {
                DonationDialog dialog = (DonationDialog) target;
                dialog.dialog.dismiss();
                dialog.callback.onKeyResult(false, null, null);
                return;
            }
            default:
                return;
        }
    }
}
