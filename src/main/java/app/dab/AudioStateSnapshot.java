package app.dab;

/**
 * Progress of a logo download: of total stations with a status, done have ended and found got a
 * logo; stopped is set when the download could not start (no network).
 */
public final class AudioStateSnapshot {
    public  int total, done, found;
    public  boolean stopped;
}
