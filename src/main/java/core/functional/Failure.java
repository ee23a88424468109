/*
 * Wraps the Throwable of a failed result. Two instances are equal when their exceptions are equal
 * by Objects.equals, and the hash and the text form come from the exception.
 */
package core.functional;

import java.io.Serializable;

import java.util.Objects;

/**
 * Holds the exception of a failed outcome.
 */
public final class Failure implements Serializable {
    public final Throwable exception;

    public Failure(final Throwable cause) {
        super();
        exception = cause;
    }

    @Override
    public final boolean equals(final Object other) {
        return (other instanceof Failure) && Objects.equals(this.exception, ((Failure) other).exception);
    }

    @Override
    public final int hashCode() {
        return exception.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + exception + ")";
    }
}
