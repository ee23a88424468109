/*
 * Wraps an AlertDialog.Builder and one inflated content view whose progress bar, image, message,
 * radio group and link all start hidden. Callers set the title, message and buttons, then call
 * show, which builds the dialog once and reuses it on later calls. The content view is attached
 * only at that first build, and only if some part of it is visible then, so parts must be made
 * visible before the first show. Button clicks go through a DialogClickListener given this dialog
 * and an index: 0 for positive and 1 for negative. The static openUrl starts a viewer for a link.
 */
package app.dab.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.privilia.garberel.R;

import androidx.appcompat.app.AppCompatActivity;
import util.AppLog;

/**
 * A class to show clickable dialog messages.
 */
public final class MessageDialog
{
    public final SelectionListener listener;
    public final Activity activity;
    public final AlertDialog.Builder builder;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final ImageView imageView;
    public final RadioGroup radioGroup;
    public final TextView linkView;
    public final View contentView;
    public AlertDialog dialog;

    /**
     * Shortcut for a dialog that cannot be cancelled and has no listener.
     */
    public MessageDialog(final AppCompatActivity activity, final String title)
    {
        this(false, activity, title, null);
    }

    public MessageDialog(final boolean isCancelable, final Activity activity, final String title, final SelectionListener callback)
    {
        this.activity = activity;
        this.listener = callback;
        // The theme comes from AppLog.themeId for the "dialog" key; cancelable and the icon are
        // fixed on the builder before any dialog exists.
        this.builder = new AlertDialog.Builder(activity, AppLog.themeId(activity, "dialog"))
            .setTitle(title)
            .setCancelable(isCancelable)
            .setIcon(R.drawable.radio);

        // Inflating with the builder's context gives the content view the dialog theme rather than
        // the activity's.
        final LayoutInflater inflater = LayoutInflater.from(this.builder.getContext());

        // No parent here; the view is attached through setView in show, and only if some part of
        // it is visible.
        this.contentView = inflater.inflate(R.layout.dialog_progress, null);

        //Fetch views
        this.progressBar = this.contentView.findViewById(R.id.dialog_progress);
        // Every part starts GONE; show tests these visibilities to decide whether to attach the
        // content view at all.
        this.progressBar.setVisibility(View.GONE);
        this.imageView = this.contentView.findViewById(R.id.dialog_image);
        this.imageView.setVisibility(View.GONE);
        this.messageView = this.contentView.findViewById(R.id.dialog_message);
        this.messageView.setVisibility(View.GONE);
        this.radioGroup = this.contentView.findViewById(R.id.dialog_radiogroup);
        this.radioGroup.setVisibility(View.GONE);
        this.linkView = this.contentView.findViewById(R.id.dialog_link);
        this.linkView.setVisibility(View.GONE);
    }

    /**
     * The builder copy covers a dialog created later; a dialog that is already showing is updated
     * directly.
     * One built before and hidden now gets it too, since show shows that one again.
     */
    public final void setTitle(String title)
    {
        this.builder.setTitle(title);

        if(dialog != null && dialog.isShowing() && activity != null && !activity.isFinishing())
        {
            dialog.setTitle(title);
        }
        else if(dialog != null && !dialog.isShowing())
        {
            dialog.setTitle(title);
        }
    }

    /**
     * Only changes the content view; if called after the first show, it has a visible effect only
     * if the content view was attached at that time.
     */
    public final void setMessage(final String msg)
    {
        this.messageView.setVisibility(View.VISIBLE);
        this.messageView.setText(msg);
    }

    public final void setPositiveButton(final String msg)
    {
        // The builder keeps the button for a dialog built later; a dialog that is already showing
        // has its positive button made visible and relabeled instead.
        this.builder.setPositiveButton(msg, new DialogClickListener(this, 0));

        if(dialog != null && dialog.isShowing())
        {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(msg);
        }
    }

    public final void setNegativeButton(final String msg)
    {
        this.builder.setNegativeButton(msg, new DialogClickListener(this, 1));

        if(dialog != null && dialog.isShowing())
        {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(msg);
        }
    }

    public final void show()
    {
        // Does nothing when there is no activity or it is finishing or destroyed, so a late call
        // after leaving the screen shows no dialog.
        if(this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed())
        {
            if(this.dialog == null)
            {
                if(this.progressBar.getVisibility() == View.VISIBLE || this.imageView.getVisibility() == View.VISIBLE || this.messageView.getVisibility() == View.VISIBLE || this.radioGroup.getVisibility() == View.VISIBLE || this.linkView.getVisibility() == View.VISIBLE)
                {
                    this.builder.setView(this.contentView);
                }

                // Built only on the first show; later calls show the same dialog again, so later
                // builder changes reach it only where a setter also updates the dialog directly.
                this.dialog = this.builder.create();
                this.dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_background);
                this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            this.dialog.show();
        }
    }

    public final boolean isShowing()
    {
        return(this.dialog != null && this.dialog.isShowing());
    }

    /**
     * setMessage("") leaves the message view visible with empty text, so if the dialog has not yet
     * been built, a later first show still attaches the content view.
     */
    public final void dismissAndClearMessage()
    {
        if(this.dialog != null && this.dialog.isShowing()){
            this.dialog.dismiss();
        }
        setMessage("");
    }

    /**
     * Any failure to start the viewer ends as a short toast and is not thrown, for example when no
     * app handles the URL. dialog must not be null.
     */
    public static void openUrl(final MessageDialog dialog, final String url)
    {
        final Activity activity = dialog.activity;

        try
        {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch(Exception e)
        {
            Toast.makeText(activity, "Could not open URL: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
