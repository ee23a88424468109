/*
 * Click listener whose kind picks the action. Kinds 0 and 1 open the held URL through
 * MessageDialog.openUrl for the owning dialog. Any other kind shows a wait message in the held
 * TextView and runs an ExecutionTask on a new thread.
 */
package app.dab.ui;

import android.view.View;
import android.widget.TextView;

import app.dab.service.ExecutionTask;

public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object value;
    public final Object owner;

    public ClickAction(MessageDialog dialog, String url, int kind) {
        this.kind = kind;
        this.owner = dialog;
        this.value = url;
    }

    /**
     * Fixes kind at 2 and stores the TextView as value and the settings as owner, the reverse of
     * the URL constructor's layout.
     */
    public ClickAction(TextView textView, android.support.v4.media.AppSettings job) {
        this.kind = 2;
        this.value = textView;
        this.owner = job;
    }

    @Override
    public final void onClick(View view) {
        int action = this.kind;

        if (action == 0) {
            String url = (String) this.value;
            MessageDialog.openUrl((MessageDialog) this.owner, url);
        } else if (action == 1) {
            String url = (String) this.value;
            MessageDialog.openUrl((MessageDialog) this.owner, url);
        } else {
            ((TextView) this.value).setText("Running: please wait for execution to finish...");
            ExecutionTask executionTask = new ExecutionTask((android.support.v4.media.AppSettings) this.owner);
            new Thread(executionTask).start();
        }
    }
}
