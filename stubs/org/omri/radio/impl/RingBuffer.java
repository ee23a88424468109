// Part of the USB DAB tuner stand-in (stubs/): the device cannot be had here, so this package plays it.
package org.omri.radio.impl;

/**
 * The PCM ring buffer of a started service: the tuner writes whole frames of 16-bit interleaved
 * PCM in real time, the player reads them. When the player falls behind by more than the capacity,
 * the oldest frames are overwritten, as a live broadcast does not wait.
 */
public final class RingBuffer {
    /** How long the first read of a session waits for a full buffer before it takes what there is. */
    private static final long FIRST_READ_WAIT_MS = 1000;
    /** How long a later read waits for any data, so a reader that retries at once does not spin. */
    private static final long READ_WAIT_MS = 50;

    private final byte[] data;
    private final int frameSize;
    private int readPos;
    private int count;

    /** A buffer of capacity bytes (a multiple of frameSize) for frames of frameSize bytes. */
    RingBuffer(int capacity, int frameSize) {
        this.data = new byte[capacity - capacity % frameSize];
        this.frameSize = frameSize;
    }

    /** Appends len bytes (whole frames) of src from off, dropping the oldest frames if full. */
    synchronized void write(byte[] src, int off, int len) {
        if (len > data.length) {
            off += len - data.length;
            len = data.length;
        }
        int overflow = count + len - data.length;
        if (overflow > 0) {
            readPos = (readPos + overflow) % data.length;
            count -= overflow;
        }
        int writePos = (readPos + count) % data.length;
        int first = Math.min(len, data.length - writePos);
        System.arraycopy(src, off, data, writePos, first);
        System.arraycopy(src, off + first, data, 0, len - first);
        count += len;
        notifyAll();
    }

    /**
     * Copies up to maxLen bytes of whole frames into dst and returns how many; 0 when no data came
     * in time. The first read of a playback session (firstRead) waits until maxLen bytes are
     * buffered, so playback starts with a full buffer; later reads wait only until any frame is
     * there.
     */
    public synchronized int readBuffer(byte[] dst, int maxLen, boolean firstRead) {
        int limit = Math.min(Math.min(maxLen, dst.length), data.length);
        int want = firstRead ? limit : frameSize;
        long deadline = System.currentTimeMillis() + (firstRead ? FIRST_READ_WAIT_MS : READ_WAIT_MS);
        long left;
        while (count < want && (left = deadline - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int n = Math.min(count, limit);
        n -= n % frameSize;
        int first = Math.min(n, data.length - readPos);
        System.arraycopy(data, readPos, dst, 0, first);
        System.arraycopy(data, 0, dst, first, n - first);
        readPos = (readPos + n) % data.length;
        count -= n;
        return n;
    }
}
