/*
 * Handles one sunrise or sunset event for the activity attached to a SunriseSunsetController. It
 * stores the location fix in AppSettings, adjusts slideshow brightness, and may recreate the
 * activity when the "g" theme needs it. The two branches order their steps differently. Sunrise
 * dims first and recreates last. Sunset recreates first and still goes on to dim, but only when
 * the activity is in night mode.
 */
package app.dab2;

import android.content.res.Configuration;
import android.location.Location;
import android.support.v4.media.AppSettings;

import app.dab.ui.ActivityRef;
import com.privilia.garberel.activity.PlayerActivity;
import util.AppLog;

public final class SunEventRunnable implements Runnable {

    public final Location location;
    public final boolean sunrise;
    public final SunriseSunsetController owner;

    public SunEventRunnable(SunriseSunsetController controller, boolean isSunrise, Location fix)
    {
        owner = controller;
        sunrise = isSunrise;
        location = fix;
    }

    @Override
    public void run()
    {
        // The listener is read once. If it is null, nothing runs, and that includes saving the
        // location.
        ActivityRef ref = owner.listener;
        if(ref != null)
        {
            PlayerActivity activity = ref.activity;
            if (sunrise)
            {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                AppLog.log("PlayerActivity/onSunrise");
                // The coordinates are narrowed from double to float before they are stored.
                AppSettings.store.putFloat("location_lat",(float)lat);
                AppSettings.store.putFloat("location_lon",(float)lon);
                if (AppSettings.store.getBoolean("dimSlideshow"))
                {
                    // For example, a setting of 30 gives (100 - 30) / 100 = 0.7. The second
                    // argument is false on sunrise and true on sunset.
                    float brightness = (100 - AppSettings.store.getInt("dimSlideshowBrightness")) / 100F;
                    activity.playerControls.applyBrightness(brightness, false);
                }
                if("g".equals(AppSettings.store.getString("theme")) && AppLog.needsRecreate(
                    activity, "g"))
                {
                    activity.recreate();
                    return;
                }
            } else
            {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                AppLog.log("PlayerActivity/onSunset");

                AppSettings.store.putFloat("location_lat",(float)lat);
                AppSettings.store.putFloat("location_lon",(float)lon);
                if("g".equals(AppSettings.store.getString("theme")) && AppLog.needsRecreate(
                        activity, "g"))
                {
                    // Unlike the sunrise branch, the method does not return here. The dimming
                    // below still runs against the current activity.
                    activity.recreate();
                }
                if (AppSettings.store.getBoolean("dimSlideshow"))
                {
                    int uiMode = activity.getResources().getConfiguration().uiMode;
                    // Sunset dimming applies only in night mode.
                    if ((uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                    {
                        float brightness = (100 - AppSettings.store.getInt("dimSlideshowBrightness")) / 100F;
                        activity.playerControls.applyBrightness(brightness, true);
                    }
                }
            }
        }
    }
}
