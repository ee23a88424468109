/*
 * Keeps the params' checkedItems array in step with a multi-choice list and reports each toggle to
 * multiChoiceListener, with the row position and its new checked state.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public final class MultiChoiceItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertParams builder;
    public final ListView listView;
    public final DialogInterface dialog;

    public MultiChoiceItemClickListener(AlertParams builder, ListView listView,
            DialogInterface dialog) {
        this.builder = builder;
        this.listView = listView;
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int index, long id) {
        if (builder.checkedItems != null) {
            // ListView toggles the row before it calls this listener, so isItemChecked already
            // returns the new state here.
            builder.checkedItems[index] = listView.isItemChecked(index);
        }
        builder.multiChoiceListener.onClick(dialog, index, listView.isItemChecked(index));
    }
}
