/*
 * Decides whether the sun is up at the device's last known position, and keeps checking again on a
 * scheduler while auto mode is on. isSunUp scans solar elevation hour by hour from now to find the
 * next sunrise and sunset. It returns whether the sunset comes first and leaves the earlier of the
 * two in the shared static nextEventTime. checkAndScheduleNext reads lastLocation and calls
 * isSunUp, posts a SunEventRunnable to the main thread only when the day/night state changes, then
 * schedules itself again from nextEventTime. disableAuto cancels the pending run, shuts the
 * scheduler down and resets lastState.
 */
package app.dab2;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import app.dab.ui.ActivityRef;
import util.AppLog;
import org.shredzone.commons.suncalc.util.ExtendedMath;
import org.shredzone.commons.suncalc.util.JulianDate;
import org.shredzone.commons.suncalc.util.QuadraticInterpolation;
import solar.twilight.AngleFunction;
import solar.twilight.SolarCalculator;
import solar.twilight.Twilight;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class SunriseSunsetController {
    /**
     * Retry period in milliseconds while no location is known; also added as slack after each
     * event and used as the threshold for an event that is already due.
     */
    private static final int INTERVAL = 30 * 1000;
    /**
     * Upper bound of six hours, in milliseconds, on the delay between checks.
     */
    private static final int INTERVAL_MAX = 6 * 3600 * 1000;
    /**
     * Written by isSunUp and read by checkAndScheduleNext to compute the next wake-up
     * delay.
     */
    public static LocalDateTime nextEventTime;

    /**
     * Shared position read by checkAndScheduleNext; while it is null the check retries every 30
     * seconds instead of computing anything.
     */
    public static Location lastLocation;

    public final ActivityRef listener;
    public final Context context;

    public LocationManager locationManager;
    public ScheduledExecutorService scheduler;
    public ScheduledFuture scheduledTask;
    public String provider;

    public boolean initialized = false;
    public boolean autoMode = false;
    /**
     * Last state reported to the listener, SUNRISE or SUNSET; null or empty means nothing has been
     * reported, so the next check always posts.
     */
    public String lastState = null;
    public final SunLocationListener locationListener = new SunLocationListener(this);

    /**
     * Returns true when the next sunset comes before the next sunrise, and stores that earlier
     * event in nextEventTime. Throws IllegalArgumentException for a latitude or longitude out of
     * range.
     */
    public static boolean isSunUp(double lat, double lon) {
        ZonedDateTime now = ZonedDateTime.now();

        SolarCalculator calc = new SolarCalculator();
        calc.latitude = null;
        calc.longitude = null;
        calc.dateTime = ZonedDateTime.now();
        // With this positive 365-day range the else branch below runs: lower is 0, upper is 8760
        // hours and delta is 1, so the scan moves forward from now.
        Duration range = Duration.ofDays(365L);
        Twilight twilight = Twilight.VISUAL;
        // Crossings are computed for the VISUAL twilight angle and position copied into the
        // calculator.
        calc.angle = twilight.angle;
        calc.position = twilight.position;
        Objects.requireNonNull(now, "dateTime");
        calc.dateTime = now;
        if (lat < -90.0 || lat > 90.0) {
            throw new IllegalArgumentException("Latitude out of range, -90.0 <= " + lat + " <= 90.0");
        }
        calc.latitude = lat;
        if (lon < -180.0 || lon > 180.0) {
            throw new IllegalArgumentException("Longitude out of range, -180.0 <= " + lon + " <= 180.0");
        }
        calc.longitude = lon;
        if (calc.latitude == null) {
            throw new IllegalArgumentException("Geolocation is missing.");
        }

        JulianDate julianDate = new JulianDate(calc.dateTime);

        double lower;
        double upper;
        int delta;
        if ((range.isNegative() ? range.negated() : range).isNegative()) {
            lower = (range.isNegative() ? range.negated() : range).toMillis() / 3_600_000.0;
            delta = -1;
            upper = 0.0;
        } else {
            upper = (range.isNegative() ? range.negated() : range).toMillis() / 3_600_000.0;
            delta = 1;
            lower = 0.0;
        }
        int firstHour = (int) Math.floor(lower);
        int lastHour = (int) Math.ceil(upper);

        // Hours are offsets from now; the window holds the elevations at n-1, n and n+1.
        double start = 0;
        double elevStart = calc.elevation(julianDate.atHour(start - 1.0));
        double elevNow = calc.elevation(julianDate.atHour(start));
        double elevEnd = calc.elevation(julianDate.atHour(start + 1.0));

        int n = 0;
        Double riseStart = null;
        Double setStart = null;
        Double nadir = null;
        Double noon = null;

        // Step hour by hour, interpolating the elevation to find horizon crossings and turning points.
        while (n <= lastHour && n >= firstHour) {
            // Fits a parabola through the three elevations; roots and vertex are offsets from hour
            // n, and a root1 below -1 lies outside the window, so root2 is used instead.
            QuadraticInterpolation interpolation = new QuadraticInterpolation(elevStart, elevNow, elevEnd);
            double root2 = interpolation.getRoot2();
            double root1 = interpolation.getRoot1();
            int rootCount = interpolation.getNumberOfRoots();

            if (rootCount == 1) {
                final double root = (root1 < -1.0 ? root2 : root1) + n;

                // A single crossing is a sunrise when the elevation started below zero, otherwise
                // a sunset; only the first of each inside [lower, upper) is kept.
                if (elevStart < 0.0) {
                    if (riseStart == null && root >= lower && root < upper)
                        riseStart = root;
                } else if (setStart == null && root >= lower && root < upper) {
                    setStart = root;
                }
            } else if (rootCount == 2) {
                // With two crossings, a vertex below zero means the elevation dips and comes back,
                // so the later root is the rise and the earlier root is the set; otherwise the
                // earlier root is the rise.
                double yVertex = interpolation.getYe();
                if (riseStart == null) {
                    final double root = n + (yVertex < 0.0 || root1 < -1.0 ? root2 : root1);

                    if (root >= lower && root < upper)
                        riseStart = root;
                }
                if (setStart == null) {
                    final double x = (yVertex < 0.0 && !(root1 < -1.0)) ? root1 : root2;
                    final double root = n + x;

                    if (root >= lower && root < upper)
                        setStart = root;
                }
            }

            double xVertex = interpolation.getXe();
            // Only a turning point within one hour of hour n counts. A minimum is kept as nadir
            // and a maximum as noon, so each is recorded once.
            if (Math.abs(xVertex) <= 1.0) {
                double tStart = xVertex + n;

                if ((delta > 0) ? tStart >= 0.0 : tStart <= 0.0) {
                    if (!interpolation.isMaximum()) {
                        if (nadir == null)
                            nadir = tStart;
                    } else if (noon == null) {
                        noon = tStart;
                    }
                }
            }

            // Stops early once all four values are found; otherwise the scan runs to lastHour.
            if ((riseStart != null && setStart != null) && (nadir != null && noon != null))
                break;

            // Slides the window by one hour so that each step computes only one new elevation.
            n += delta;

            if (delta > 0) {
                elevStart = elevNow;
                elevNow = elevEnd;
                elevEnd = calc.elevation(julianDate.atHour(n + 1.0));
            } else {
                elevEnd = elevNow;
                elevNow = elevStart;
                elevStart = calc.elevation(julianDate.atHour(n - 1.0));
            }
        }

        if (nadir != null) {
            double xVertex = nadir;
            final AngleFunction function = new AngleFunction(calc, julianDate, 0);
            // Refines the turning point with AngleFunction and discards it if the refined hour
            // falls outside the scan range.
            double refined = ExtendedMath.readjustMin(xVertex, 2.0, 14, function);
            nadir = refined;
            if (refined < lower || refined >= upper)
                nadir = null;
        }
        if (noon != null) {
            double xVertex = noon;
            final AngleFunction function = new AngleFunction(calc, julianDate, 1);
            double refined = ExtendedMath.readjustMax(xVertex, 2.0, 14, function);
            noon = refined;
            if (refined < lower || refined >= upper)
                noon = null;
        }

        ZonedDateTime sunriseDate = null;
        ZonedDateTime sunsetDate = null;

        if (riseStart != null) {
            // Converts the hour offsets back to date-times counted from the starting Julian date.
            sunriseDate = julianDate.atHour(riseStart).getDateTime();
        }
        if (setStart != null) {
            sunsetDate = julianDate.atHour(setStart).getDateTime();
        }
        if (nadir != null) {
            julianDate.atHour(nadir);
        }
        if (noon != null) {
            julianDate.atHour(noon);
        }

        AppLog.log("SunriseSunset: sunrise: " + sunriseDate + " / Sunset: " + sunsetDate);

        // Example: sunrise in 3 hours and sunset in 15 hours gives false, with nextEventTime at
        // the sunrise; when the sunset is nearer, the result is true and nextEventTime is the
        // sunset.
        if (sunsetDate.toEpochSecond() < sunriseDate.toEpochSecond()) {
            nextEventTime = sunsetDate.toLocalDateTime();
            return true;
        } else {
            nextEventTime = sunriseDate.toLocalDateTime();
            return false;
        }
    }

    public SunriseSunsetController(Context context, ActivityRef listener) {
        // Keeps the application context so the controller does not hold on to the caller's
        // context.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Runs on the scheduler thread and does nothing once autoMode is off; it needs scheduler to be
     * non-null whenever autoMode is true.
     */
    public final void checkAndScheduleNext() {
        if (!autoMode)
            return;

        if (listener == null) {
            AppLog.log("SunriseSunset/checkAndScheduleNext: Listener collected by GC. Stopping.");
            disableAuto();
            return;
        }

        Location location = lastLocation;
        if (location == null) {
            AppLog.log("SunriseSunset/checkAndScheduleNext: No location, retrying in " + (INTERVAL/1000) + "s...");
            synchronized (this) {
                // disableAuto may have stopped the scheduler meanwhile.
                if (autoMode) scheduledTask = scheduler.schedule(this::checkAndScheduleNext, (INTERVAL / 1000), TimeUnit.SECONDS);
            }
            return;
        }

        final double lat = location.getLatitude();
        final double lon = location.getLongitude();
        final boolean isSunrise = isSunUp(lat, lon);
        final String currentState = isSunrise ? "SUNRISE" : "SUNSET";

        // Notifies only on a change, so repeated checks in the same state post nothing; the
        // runnable runs on the main looper.
        if (!currentState.equals(lastState)) {
            lastState = currentState;

            new Handler(Looper.getMainLooper()).post(new SunEventRunnable(SunriseSunsetController.this, isSunrise, location));
        }

        // Wake up shortly after the next event, but never later than the maximum interval.
        ZonedDateTime now = ZonedDateTime.now();
        // Example: a sunrise 2 hours away gives 7200 + 30 = 7230 seconds; an event already due or
        // past gives at most 30, which is replaced by 300; anything above 21600 is capped at six
        // hours.
        long delaySeconds = Duration.between(now, nextEventTime.atZone(now.getZone())).getSeconds();
        delaySeconds += INTERVAL/1000;
        delaySeconds = delaySeconds <= INTERVAL/1000 ? 300 : delaySeconds;

        delaySeconds = Math.min(delaySeconds, INTERVAL_MAX/1000);

        AppLog.log("SunriseSunset/checkAndScheduleNext: State: " + currentState + ". Next sync in " + (delaySeconds/60) + " min at " + nextEventTime);
        synchronized (this) {
            if (autoMode) scheduledTask = scheduler.schedule(this::checkAndScheduleNext, delaySeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Synchronized with the scheduling blocks, so no new task is scheduled after the scheduler has
     * been shut down.
     */
    public final synchronized void disableAuto() {
        if (!autoMode) {
            AppLog.log("SunriseSunset/disableAuto: Already stopped.");
            return;
        }

        AppLog.log("SunriseSunset/disableAuto: Stopping auto-mode...");
        autoMode = false;

        if (scheduledTask != null) {
            scheduledTask.cancel(true);
            scheduledTask = null;
        }

        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }

        // An empty lastState differs from both states, so the first check after auto mode is
        // enabled again always notifies.
        lastState = "";
    }
}
