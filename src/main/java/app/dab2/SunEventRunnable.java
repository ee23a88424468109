package app.dab2;

import android.location.Location;
import android.support.v4.media.AppSettings;

import app.dab.ui.ActivityRef;
import com.privilia.garberel.activity.PlayerActivity;
import util.AppLog;

/**
 * Applies the sunrise or sunset changes to the player, and does nothing when the controller has no
 * listener.
 */
public final class SunEventRunnable implements Runnable {

    public final Location location;
    public final boolean sunrise;
    public final SunriseSunsetController owner;

    public SunEventRunnable(SunriseSunsetController owner0, boolean flag, Location location0)
    {
        owner = owner0;
        sunrise = flag;
        location = location0;
    }

    @Override
    public void run()
    {
        ActivityRef c = owner.listener;
        if(c != null)
        {
            PlayerActivity activity = c.activity;
            if (sunrise)
            {
                double sunrise_lat = location.getLatitude();
                double sunrise_lon = location.getLongitude();
                AppLog.log("PlayerActivity/onSunrise");
                // Coordinates are narrowed to float before being passed on.
                AppSettings.store.putFloat("location_lat",(float)sunrise_lat);
                AppSettings.store.putFloat("location_lon",(float)sunrise_lon);
                if (AppSettings.store.getBoolean("dimSlideshow"))
                {
                    // E.g. a dimSlideshowBrightness of 30 gives 0.7.
                    float brightness = (float)(100 - AppSettings.store.getInt("dimSlideshowBrightness")) / 100F;
                    activity.playerControls.applyBrightness(brightness, false);
                }
                if("g".equals(AppSettings.store.getString("theme")) && AppLog.needsRecreate(
                    activity, "g"))
                {
                    // After recreate at sunrise nothing else runs. At sunset the dimming is still
                    // checked after recreate.
                    activity.recreate();
                    return;
                }
            } else
            {
                double sunset_lat = location.getLatitude();
                double sunset_lon = location.getLongitude();
                AppLog.log("PlayerActivity/onSunset");

                AppSettings.store.putFloat("location_lat",(float)sunset_lat);
                AppSettings.store.putFloat("location_lon",(float)sunset_lon);
                if("g".equals(AppSettings.store.getString("theme")) && AppLog.needsRecreate(
                        activity, "g"))
                {
                    activity.recreate();
                }
                if (AppSettings.store.getBoolean("dimSlideshow"))
                {
                    int uiMode = activity.getResources().getConfiguration().uiMode;
                    // 48 and 32 are the platform's UI_MODE_NIGHT_MASK and UI_MODE_NIGHT_YES, so
                    // sunset dimming applies only in night mode.
                    if ((uiMode & 48) == 32)
                    {
                        float brightness = (float)(100 - AppSettings.store.getInt("dimSlideshowBrightness")) / 100F;
                        activity.playerControls.applyBrightness(brightness, true);
                    }
                }
            }
        }
    }
}
