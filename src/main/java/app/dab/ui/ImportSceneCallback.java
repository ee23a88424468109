/*
 * Finishes the import activity whenever a choice arrives. The choice, the checked state and the
 * stored mode do not change this, because every mode value falls to the default branch of the
 * switch.
 */
package app.dab.ui;

import com.privilia.garberel.activity.ImportSceneActivity;

/**
 * Selection or dismiss handler.
 */
public final class ImportSceneCallback implements SelectionListener
{
    public final int mode;
    public final ImportSceneActivity activity;

    public ImportSceneCallback(ImportSceneActivity activity, int mode)
    {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChoice(int choice, boolean isChecked)
    {
        switch(mode)
        {
            default:
            {
                //Just finish
                activity.finish();
                break;
            }
        }
    }
}
