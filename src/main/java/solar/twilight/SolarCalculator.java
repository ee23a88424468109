/*
 * Computes how far the sun stands above a target angle for one location and instant. The sun's
 * position is built in ecliptic coordinates and rotated to the equator. The local hour angle and
 * the observer's colatitude then turn it into the horizon frame, whose theta is the sun's height.
 */
package solar.twilight;

import org.shredzone.commons.suncalc.util.ExtendedMath;
import org.shredzone.commons.suncalc.util.JulianDate;
import org.shredzone.commons.suncalc.util.Matrix;
import org.shredzone.commons.suncalc.util.Vector;

import java.time.ZonedDateTime;

public final class SolarCalculator implements Cloneable {

    public Double latitude;
    public Double longitude;
    public ZonedDateTime dateTime;
    public double angle;
    public Double position;

    /**
     * Throws IllegalStateException when latitude or longitude is unset. The result is zero when
     * the sun's height equals the target angle and positive when the sun is above it.
     */
    public final double elevation(JulianDate julianDate) {
        Double latitude = this.latitude;
        if (latitude == null) {
            throw new IllegalStateException("latitude is not set");
        }
        double latitudeRad = Math.toRadians(latitude);
        Double longitude = this.longitude;
        if (longitude == null) {
            throw new IllegalStateException("longitude is not set");
        }
        double longitudeRad = Math.toRadians(longitude);
        // obliquity of the ecliptic
        double centuries = (julianDate.getModifiedJulianDate() - 51544.5) / 36525.0;
        double obliquity = Math.toRadians(23.43929111 - ((0.00059 - 0.001813 * centuries) * centuries + 46.815) * centuries / 3600.0);
        // transpose of the rotation around the x axis
        Matrix matrix = Matrix.rotateX(obliquity).transpose();
        double t = (julianDate.getModifiedJulianDate() - 51544.5) / 36525.0;
        // The mean anomaly is computed in turns, reduced modulo 1 and scaled by 2π to radians.
        double meanAnomaly = (99.997361 * t + 0.993133) % 1.0 * ExtendedMath.PI2;
        double center = Math.sin(meanAnomaly) * 6893.0;
        // The sun's distance in km shrinks and grows with the day of year, and the transposed
        // matrix turns the ecliptic vector into equatorial coordinates.
        Vector sunVector3 = matrix.multiply(Vector.ofPolar(((t * 6191.2 + (Math.sin(meanAnomaly * 2.0) * 72.0 + center)) / 1.296E06
                + (meanAnomaly / ExtendedMath.PI2 + 0.7859453)) % 1.0 * ExtendedMath.PI2, 0.0,
                (1.0 - Math.cos((julianDate.getDateTime().getDayOfYear() - 5.0) / 365.256363 % 1.0 * ExtendedMath.PI2) * 0.016718)
                * 1.49598E08));
        double value = julianDate.getModifiedJulianDate();
        double valueFloor = Math.floor(value);
        double t2 = (value - 51544.5) / 36525.0;
        // Sidereal time in seconds is wrapped to one day and converted to radians; 86400 *
        // 7.27220521664304e-05 is about 6.2832, a full turn. Adding the longitude gives the local
        // hour angle.
        double hourAngle = ((0.093104 - 6.2e-06 * t2) * t2 * t2 + ((value - valueFloor) * 86400.0 * 1.0027379093
                + ((valueFloor - 51544.5) / 36525.0 * 8.640184812866E06 + 24110.54841))) % 86400.0 * 7.27220521664304e-05
                + longitudeRad;
        // Phi is wrapped into [0, 2π); a vector on the z axis gets 0.
        double phi = sunVector3.getPhi();
        double theta = sunVector3.getTheta();
        double r = sunVector3.getR();
        double colatitude = 1.5707963267948966 - latitudeRad;
        double sinColatitude = Math.sin(colatitude);
        double cosColatitude = Math.cos(colatitude);
        // Rotating about the y axis by the colatitude turns the hour-angle vector into the
        // observer's horizon frame.
        Vector horizontal = Matrix.rotateY(colatitude).multiply(Vector.ofPolar(hourAngle - phi, theta, r));
        double angle = this.angle;
        // Without a limb position, the angle is used as given. With one, refraction, parallax and
        // the solar radius scaled by the position are applied.
        if (position != null) {
            // atmospheric refraction, parallax and sun radius
            double refracted = angle - (!(angle < 0.0)
                    ? ExtendedMath.isZero(angle) ? ExtendedMath.REFRACTION_AT_HORIZON
                    : Math.PI / (Math.tan(Math.toRadians(7.31 / (4.4 + angle) + angle)) * 10800.0) : 0.0);
            // refracted adds no correction below the horizon, the horizon constant at exactly zero
            // and the tangent formula above it; parallax is added as the asin of Earth's radius
            // over the sun's distance.
            double corrected = Math.asin(ExtendedMath.EARTH_MEAN_RADIUS / horizontal.getR()) - Math.acos(1.0) + refracted;
            double limb = position;
            // The sun's angular radius, asin of 695700 km over the distance, is scaled by
            // position, so a negative position adds it instead of subtracting it.
            angle = corrected - Math.asin(695700.0 / horizontal.getR()) * limb;
        }
        return horizontal.getTheta() - angle;
    }
}
