/*
 * Turns a click on a dialog list row into a call to the params' negativeButtonListener, with the
 * row position as "which". It then closes the dialog unless keepOpenOnItemClick is set.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertParams builder;
    public final DialogInterface dialog;

    public DialogItemClickListener(AlertParams builder, DialogInterface dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int index, long id) {
        builder.negativeButtonListener.onClick(dialog, index);
        if (!builder.keepOpenOnItemClick) {
            dialog.dismiss();
        }
    }
}
