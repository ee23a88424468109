/*
 * Receives location fixes for a SunriseSunsetController and keeps the newest in the shared static
 * lastLocation. In auto mode, when no sun state is known yet, each fix queues a SunCheckTask on
 * the controller's scheduler. The listener then unregisters itself. Enabling or disabling a
 * provider is only logged.
 */
package app.dab2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import androidx.emoji2.text.SunCheckTask;

import java.util.concurrent.ExecutorService;

import util.AppLog;

public final class SunLocationListener implements LocationListener
{

    public final SunriseSunsetController owner;

    public SunLocationListener(SunriseSunsetController controller)
    {
        owner = controller;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        String provider = location.getProvider();
        AppLog.log("SunriseSunset: new location fix from " + provider);
        // A static field, so every controller sees the same fix.
        SunriseSunsetController.lastLocation = location;
        if (owner.autoMode && owner.lastState == null)
        {
            ExecutorService executorservice = owner.scheduler;
            // No check is queued when the scheduler is missing or shut down, but the fix is still
            // stored.
            if (executorservice != null && !executorservice.isShutdown())
            {
                owner.scheduler.execute(new SunCheckTask(11, this));
            }
        }
        // Removes this listener after every fix it receives.
        owner.locationManager.removeUpdates(this);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        AppLog.log("SunriseSunset: provider disabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        AppLog.log("SunriseSunset: provider enabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }
}
