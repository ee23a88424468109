/*
 * Holds the settings for one alert dialog as public mutable fields: title, message, icon, custom
 * title or content view, button texts and listeners, list items, adapter or cursor, and single or
 * multiple check state. The constructor fixes the themed context and gets its layout inflater, and
 * callers set every other field afterwards.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListAdapter;

public final class AlertParams {
    public View customTitleView;
    public int checkedItem;
    public DialogInterface.OnClickListener negativeButtonListener;
    public CharSequence[] items;
    public CharSequence message;
    public DialogInterface.OnClickListener positiveButtonListener;
    public ListAdapter adapter;
    public CharSequence positiveButtonText;

    public Cursor cursor;

    public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;

    public final LayoutInflater inflater;

    public Object selectedData;

    public View view;
    public boolean[] checkedItems;

    public CharSequence title;
    public boolean hasCheckBoxes;
    public boolean keepOpenOnItemClick;
    public Drawable icon;

    public final ContextThemeWrapper context;

    public CharSequence negativeButtonText;

    public AlertParams(ContextThemeWrapper contextThemeWrapper) {
        // Set to -1 instead of Java's default 0; all other numbers and flags keep their zero or
        // false defaults.
        this.checkedItem = -1;
        this.context = contextThemeWrapper;
        this.inflater = (LayoutInflater) contextThemeWrapper.getSystemService("layout_inflater");
    }
}
