/*
 * Stores the inverse of isChecked in the main activity's choiceUnchecked flag, then calls its
 * onDialogClosed with null, so the flag is already set when the activity handles the close.
 */
package app.dab.ui;

import com.privilia.garberel.activity.MainActivity;

/**
 * Passes the dialog choice on to the main activity.
 */
public final class MainDialogCallback implements SelectionListener
{
    public final MainActivity activity;

    public MainDialogCallback(final MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onChoice(int choice, boolean isChecked)
    {
        if(isChecked)
        {
            this.activity.choiceUnchecked = false;
        }
        else
        {
            this.activity.choiceUnchecked = true;
        }

        this.activity.onDialogClosed(null);
    }
}
