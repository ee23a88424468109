/*
 * Handles the results of two kinds of dialog for the activity held in an ActivityRef. A selection
 * result, read according to the dialog mode, decides how the station list is rebuilt. A
 * donation-key result shows a confirmation and stores the email and key in AppSettings.
 */
package app.dab2;

import android.support.v4.media.AppSettings;
import android.widget.Toast;

import com.privilia.garberel.R;

import app.dab.LogoMode;
import app.dab.ui.ActivityRef;
import app.dab.ui.DonationKeyCallback;
import app.dab.ui.SelectionListener;

public final class ServiceDialogCallback implements SelectionListener, DonationKeyCallback {

    public final ActivityRef host;
    public final int mode;

    public ServiceDialogCallback(ActivityRef activityRef, int dialogMode)
    {
        mode = dialogMode;
        host = activityRef;
    }

    @Override
    public void onChoice(int choice, boolean yes)
    {
        // In mode 0 a message is sent only on "yes": choice 0 keeps favourites, and any other
        // choice replaces them. For example, mode 0, choice 2, yes gives STATIONS_REPLACE. Every
        // other mode replaces regardless of choice or yes.
        switch (mode)
        {
            case 0:
            {
                ActivityRef ref = host;
                if (yes)
                {
                    LogoMode scanMode = LogoMode.STATIONS_KEEP_FAV;
                    if (choice != 0)
                    {
                        scanMode = LogoMode.STATIONS_REPLACE;
                    }
                    ref.activity.sendDabMessage(scanMode);
                }
                return;
            }
            default:
                host.activity.sendDabMessage(LogoMode.STATIONS_REPLACE);
                return;
        }
    }

    @Override
    public void onKeyResult(boolean result, String email, String key) {
        ActivityRef c = host;
        // On a failed result nothing is shown or stored. A null email or key leaves its earlier
        // stored value in place.
        if (result)
        {
            Toast.makeText(c.activity, c.activity.getString(R.string.Donated), Toast.LENGTH_LONG).show();
            if (email != null)
            {
                AppSettings.store.putString("email", email);
            }
            if (key != null)
            {
                AppSettings.store.putString("donationKey", key);
            }
        }
    }

}
