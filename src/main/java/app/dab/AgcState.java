package app.dab;

/**
 * The software automatic gain control of one PCM session: the smoothed gain, the running mean
 * of the signal's RMS, how many buffers went into that mean, and a counter for the log.
 */
public final class AgcState {
    public float gain;
    public double rms;
    public long buffersProcessed;
    public int counter;
}
