package donate;

import app.dab.ui.ActivityRef;
import app.dab.ui.DonationDialog;
import app.dab.ui.SelectionListener;
import app.dab2.ServiceDialogCallback;
import util.AppLog;

/**
 * The answer to the player's donation prompt. OK opens the donation key dialog, whose result
 * goes to the player's key callback; "maybe later" closes the prompt.
 */
public final class DonateListener implements SelectionListener {
    /** The number of starts after which the prompt was shown. */
    public final int donateAfterStarts;
    public final ActivityRef ref;

    public DonateListener(int donateAfterStarts, ActivityRef ref) {
        this.donateAfterStarts = donateAfterStarts;
        this.ref = ref;
    }

    @Override
    public void onChoice(int index, boolean positive) {
        AppLog.log("DonateDialog: answered positive=" + positive + " (prompt after " + donateAfterStarts + " starts)");
        if (positive) {
            DonationDialog dialog = new DonationDialog(ref.activity, new ServiceDialogCallback(ref, 0));
            dialog.dialog.show();
        }
    }
}
