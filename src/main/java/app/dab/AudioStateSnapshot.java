package app.dab;

/**
 * Plain mutable holder with public fields and no behaviour of its own.
 */
public final class AudioStateSnapshot {
    public  int width, height, count;
    public  boolean active;
}
