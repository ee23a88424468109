/*
 * Each constant stores its target altitude converted from degrees to radians, so CIVIL's -6
 * becomes about -0.1047; only VISUAL and VISUAL_LOWER carry a non-null position, +1.0 and -1.0.
 */
package solar.twilight;

public enum Twilight {

    VISUAL(0.0, 1.0),
    VISUAL_LOWER(0.0, -1.0),
    HORIZON(0.0, null),
    CIVIL(-6.0, null),
    NAUTICAL(-12.0, null),
    ASTRONOMICAL(-18.0, null),
    GOLDEN_HOUR(6.0, null),
    BLUE_HOUR(-4.0, null),
    NIGHT_HOUR(-8.0, null);

    public final double angle;
    public final Double position;

    Twilight(double degrees, Double position) {
        this.angle = Math.toRadians(degrees);
        this.position = position;
        
    }

}
