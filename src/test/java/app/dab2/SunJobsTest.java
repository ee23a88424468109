package app.dab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.TextView;

import com.privilia.garberel.R;
import com.privilia.garberel.RadioHarness;
import com.privilia.garberel.activity.PlayerActivity;

import java.lang.ref.Reference;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.shredzone.commons.suncalc.SunTimes;
import org.shredzone.commons.suncalc.util.JulianDate;

import app.ui.PlayerMessageHandler;
import solar.twilight.SolarCalculator;
import solar.twilight.Twilight;

/**
 * The sunrise/sunset jobs: the sun times the controller works out, the day/night look and the
 * slideshow dimming at sunset and sunrise, and the location permission.
 */
@RunWith(RobolectricTestRunner.class)
public class SunJobsTest {
    private final RadioHarness radio = new RadioHarness();
    private SharedPreferences prefs;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        SunriseSunsetController.lastLocation = null;
        prefs = radio.app.getSharedPreferences("USERDATA", 0);
        locations = shadowOf(radio.app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        radio.attachTuner(true);
    }

    @After
    public void stopRadio() {
        radio.stop();
        SunriseSunsetController.lastLocation = null;
    }

    /** The coming sunrise and sunset after now at the place, as commons-suncalc has them. */
    private static SunTimes suncalc(double lat, double lon, ZonedDateTime on) {
        return SunTimes.compute().at(lat, lon).on(on).twilight(SunTimes.Twilight.VISUAL).execute();
    }

    /** A place on the equator where the sun is now up (day) or down, the next event 2 h away. */
    private static Location place(boolean day) {
        for (int lon = -180; lon < 180; lon += 30) {
            ZonedDateTime now = ZonedDateTime.now();
            SunTimes times = suncalc(0, lon, now);
            ZonedDateTime next = times.getSet().isBefore(times.getRise()) ? times.getSet() : times.getRise();
            if (times.getSet().isBefore(times.getRise()) == day && next.isAfter(now.plusHours(2))) {
                Location location = new Location(LocationManager.NETWORK_PROVIDER);
                location.setLongitude(lon);
                location.setTime(System.currentTimeMillis());
                return location;
            }
        }
        throw new AssertionError("no place");
    }

    /** The player activity that now receives the radio's messages (a new one after a recreate). */
    private static PlayerActivity current() {
        Reference<?> ref = PlayerActivity.playerHandlerRef;
        PlayerMessageHandler handler = ref == null ? null : (PlayerMessageHandler) ref.get();
        return handler == null ? null : (PlayerActivity) handler.activityRef.get();
    }

    /** Whether the activity was created with the dark look ("a"), not the light one ("b"). */
    private static boolean dark(PlayerActivity activity) {
        TypedValue accent = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorAccent, accent, true);
        return accent.data == 0xFFFFB300;
    }

    @Test
    public void sunTimesMatchSuncalcIncludingPolarDayAndNight() {
        double[][] places = {{52.52, 13.40}, {-33.87, 151.21}, {-0.18, -78.47}, {69.65, 18.96}, {89.5, 0}, {-89.5, 0}};
        for (double[] place : places) {
            ZonedDateTime now = ZonedDateTime.now();
            boolean sunUp = SunriseSunsetController.isSunUp(place[0], place[1]);
            SunTimes times = suncalc(place[0], place[1], now);
            assertEquals("sun up at " + place[0], times.getSet().isBefore(times.getRise()), sunUp);
            ZonedDateTime next = sunUp ? times.getSet() : times.getRise();
            long off = Duration.between(next.toLocalDateTime(), SunriseSunsetController.nextEventTime).getSeconds();
            assertTrue("next event at " + place[0] + " off by " + off + " s", Math.abs(off) < 60);
        }
        // The ported sun height crosses the horizon within a minute of suncalc's rise and set on
        // other days: a winter and a summer solstice, an equinox, and Tromsø's polar day.
        SolarCalculator calc = new SolarCalculator();
        calc.angle = Twilight.VISUAL.angle;
        calc.position = Twilight.VISUAL.position;
        String[] days = {"2025-12-21T00:00Z", "2026-06-21T00:00Z", "2027-03-20T00:00Z", "2026-06-01T00:00Z"};
        for (int i = 0; i < days.length; i++) {
            calc.latitude = places[i][0];
            calc.longitude = places[i][1];
            SunTimes times = suncalc(places[i][0], places[i][1], ZonedDateTime.parse(days[i]));
            for (ZonedDateTime event : new ZonedDateTime[] {times.getRise(), times.getSet()}) {
                double before = calc.elevation(new JulianDate(event.minusMinutes(1)));
                double after = calc.elevation(new JulianDate(event.plusMinutes(1)));
                assertEquals(days[i] + " " + event, event == times.getRise(), before < 0 && after > 0);
                assertEquals(days[i] + " " + event, event == times.getSet(), before > 0 && after < 0);
            }
        }
    }

    @Test
    public void sunsetTurnsTheAutomaticThemeDarkAndDimsSunriseUndoesIt() {
        RuntimeEnvironment.setQualifiers("+night");
        Location day = place(true);
        Location night = place(false);
        shadowOf(radio.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Last stored at a place where it is day: the player opens with the light look.
        prefs.edit().putString("theme", "g").putBoolean("dimSlideshow", true).putInt("dimSlideshowBrightness", 40)
                .putFloat("location_lat", 0f).putFloat("location_lon", (float) day.getLongitude()).commit();
        PlayerActivity first = radio.start();
        assertFalse(dark(first));
        // Message 19 starts the tracking, which asks for a fix; the fix is where the sun is down.
        RadioHarness.await("the fix request", () -> first.sunriseSunset != null && first.sunriseSunset.initialized);
        SunriseSunsetController tracking = first.sunriseSunset;
        SunLocationListener listener = tracking.locationListener;
        assertTrue(locations.getLocationUpdateListeners().contains(listener));
        locations.simulateLocation(night);
        RadioHarness.await("the sunset", () -> first.playerControls.dimVisible);
        assertEquals(0.6f, first.playerControls.dimAlpha, 0.001f);
        assertEquals((float) night.getLongitude(), prefs.getFloat("location_lon", 0f), 0f);
        assertFalse(locations.getLocationUpdateListeners().contains(listener));
        RadioHarness.await("the dark player", () -> current() != first && current() != null
                && current().playerControls.dimVisible);
        PlayerActivity dark = current();
        assertTrue(dark(dark));
        // Only the live player tracks the sun.
        assertFalse(tracking.autoMode);
        // Its own sunset changes no look, so no further recreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertSame(dark, current());

        // The phone is now where the sun is up; a fix from there, then message 19's refresh: sunrise.
        locations.simulateLocation(day);
        dark.sunriseSunset.locationListener.onLocationChanged(day);
        dark.startStopSunriseSunset();
        RadioHarness.await("the sunrise", () -> !dark.playerControls.dimVisible);
        assertEquals((float) day.getLongitude(), prefs.getFloat("location_lon", 0f), 0f);
        RadioHarness.await("the light player", () -> current() != dark && current() != null && !dark(current()));
        PlayerActivity light = current();
        RadioHarness.await("its sunrise", () -> light.sunriseSunset != null && "SUNRISE".equals(light.sunriseSunset.lastState));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(light.playerControls.dimVisible);
        assertSame(light, current());
    }

    @Test
    public void locationPermissionIsAskedDeniedHintedGrantedTrackedAndSwitchedOff() {
        prefs.edit().putBoolean("dimSlideshow", true).commit();
        PlayerActivity player = radio.start();
        RadioHarness.await("the tracking", () -> player.sunriseSunset != null);
        ShadowActivity.PermissionsRequest request = shadowOf(player).getLastRequestedPermission();
        assertEquals(4711, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        assertFalse(player.sunriseSunset.initialized);

        player.onRequestPermissionsResult(4711, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog hint = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        assertEquals(player.getString(R.string.PermissionLocationHint),
                ((TextView) hint.findViewById(R.id.dialog_message)).getText().toString());

        // Granted: the phone's last known place is taken and checked at once.
        Location night = place(false);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, night);
        shadowOf(radio.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        player.onRequestPermissionsResult(4711, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        SunriseSunsetController controller = player.sunriseSunset;
        assertTrue(controller.initialized);
        RadioHarness.await("the stored place", () -> prefs.contains("location_lon"));
        assertEquals((float) night.getLongitude(), prefs.getFloat("location_lon", 0f), 0f);
        assertEquals("SUNSET", controller.lastState);

        // Neither the automatic theme nor the dimming: tracking is switched off and released.
        prefs.edit().putBoolean("dimSlideshow", false).commit();
        ScheduledExecutorService scheduler = controller.scheduler;
        player.startStopSunriseSunset();
        assertNull(player.sunriseSunset);
        assertFalse(controller.autoMode);
        assertTrue(scheduler.isShutdown());
    }
}
