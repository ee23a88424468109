package app.ui;

/**
 * The slideshow adapter's link back to the player: {@link #owner} is the PlayerActivity, and
 * {@link #lastIndex} the slideshow page on which a first long press offered to reset the stored
 * logo (-1 = none), so that only a second press on the same page deletes it.
 */
public final class ServiceHandle {
    public Object owner;
    public int lastIndex = -1;
}
