package core.functional;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Represents a value with lazy initialization.
 */
public final class Lazy implements Serializable {
    public Supplier<Object> initializer;
    public volatile Object value;

    public final Object lock;

    /**
     * Gets the lazily initialized value of the current Lazy instance.
     */
    public final Object getValue() {
        // The fast path reads the volatile field once. The value is read again under the lock, so
        // only one thread ever runs the initializer.
        Object local = this.value;
        final UnitMarker uninitialized = UnitMarker.UNINITIALIZED;
        if (local != uninitialized)
            return local;
        final Object monitor = this.lock;
        synchronized (monitor) {
            local = this.value;
            if (local == uninitialized) {
                final Supplier<Object> init = this.initializer;
                Objects.requireNonNull(init);
                local = init.get();
                this.value = local;
                // The initializer is released once it has run; from then on only value is read.
                this.initializer = null;
            }

            return local;
        }
    }

    @Override
    public final String toString() {
        // Calls getValue only when the value is already computed, so printing never triggers
        // initialization.
        if (this.value != UnitMarker.UNINITIALIZED) {
            return String.valueOf(this.getValue());
        }
        return "Lazy value not initialized yet.";
    }

    public Lazy(final Supplier<Object> initializer) {
        super();
        this.initializer = initializer;
        this.value = UnitMarker.UNINITIALIZED;
        // The instance itself is the monitor.
        this.lock = this;
    }
}
