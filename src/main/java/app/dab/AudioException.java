/*
 * Checked exception for audio failures, built from a message or cause.
 */
package app.dab;

public final class AudioException extends Exception {
    public AudioException(String message) {
        super(message);
    }

    public AudioException(Throwable cause) {
        super(cause);
    }
}
