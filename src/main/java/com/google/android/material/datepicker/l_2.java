package com.google.android.material.datepicker;

import android.view.View;

import app.dab.ui.DonateDialogShowListener;
import app.dab.ui.DonationDialog;
import app.dab.ui.FloatingDialogHolder;
import util.AppLog;

/**
 * Click listeners of the player's dialogs. Kind 6 (target DonateDialogShowListener) is the OK
 * button of the donation key dialog: the e-mail and key go through the donation key check (which
 * refuses every key), the dialog closes and its callback learns the check's answer. Kind 7 (target
 * FloatingDialogHolder) closes the popup of the neighbouring stations when its background is
 * clicked.
 */
public final class l_2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public l_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 6: {
                DonationDialog dialog = ((DonateDialogShowListener) target).donationDialog;
                String email = dialog.emailInput.getText().toString().trim();
                String key = dialog.keyInput.getText().toString().trim();
                boolean valid = AppLog.checkDonationKey(email, key);
                AppLog.log("DonateDialog: donation key valid=" + valid);
                dialog.dialog.dismiss();
                dialog.callback.onKeyResult(valid, email, key);
                return;
            }
            case 7:
                ((FloatingDialogHolder) target).dismiss();
                return;
            default:
                return;
        }
    }
}
