/*
 * Forwards a dialog button click to the SelectionListener held by its MessageDialog, and does
 * nothing when none is set. The kind given at construction maps the click: 0 reports index 0 as
 * positive, 1 reports -1 as negative, and any other kind reports the clicked index which as
 * positive.
 */
package app.dab.ui;

import android.content.DialogInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MessageDialog dialog;

    public DialogClickListener(MessageDialog messageDialog, int kind) {
        this.kind = kind;
        this.dialog = messageDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MessageDialog messageDialog;
        SelectionListener selectionListener;

        // The listener is read from the dialog at click time rather than at construction, so one
        // assigned after this object was created still receives the choice.
        switch (this.kind) {
            case 0:
                messageDialog = this.dialog;
                selectionListener = messageDialog.listener;
                if (selectionListener == null) {
                    return;
                };
                selectionListener.onChoice(0, true);
                break;
            case 1:
                selectionListener = this.dialog.listener;
                if (selectionListener == null) {
                    return;
                };
                selectionListener.onChoice(-1, false);
                break;
            default:
                selectionListener = this.dialog.listener;
                if (selectionListener == null) {
                    return;
                };
                selectionListener.onChoice(which, true);
                break;
        }
    }
}
