/*
 * An immutable pair of two nullable values, compared and hashed by both members.
 */
package core.functional;

import java.io.Serializable;

import java.util.Objects;

/**
 * Represents a generic pair of two values.
 */
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(final Object firstValue, final Object secondValue) {
        super();
        first = firstValue;
        second = secondValue;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Pair))
            return false;
        final Pair that = (Pair) other;
        // Objects.equals treats two null members as equal, so (null, x) equals (null, x).
        if (!Objects.equals(this.first, that.first))
            return false;
        if (!Objects.equals(this.second, that.second))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        final Object firstValue = this.first;
        final int firstHash = (firstValue != null ? firstValue.hashCode() : 0);
        // A null member hashes as 0. With first hashing to 2 and second to 3, the result is 2 * 31
        // + 3 = 65, so swapping the members changes the hash.
        int result = firstHash * 31;
        final Object secondValue = this.second;
        result += (secondValue != null ? secondValue.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
