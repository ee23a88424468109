package app.ui;

import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertParams builder;
    public final AlertDialogWrapper dialog;

    public DialogItemClickListener(AlertParams builder, AlertDialogWrapper dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int index, long id) {
        // A tap on an item is reported to negativeButtonListener, with the tapped position as the
        // "which" argument. The dialog closes afterwards unless keepOpenOnItemClick is set.
        builder.negativeButtonListener.onClick(dialog.dialog, index);
        if (!builder.keepOpenOnItemClick) {
            dialog.dialog.dismiss();
        }
    }
}
