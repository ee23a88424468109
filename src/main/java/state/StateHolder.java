package state;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Holds one value, which may be null. The counter is odd while a setter is running, and
 * other setters add 2 to it.
 */
public final class StateHolder {
    public static final AtomicReferenceFieldUpdater STATE = AtomicReferenceFieldUpdater.newUpdater(StateHolder.class, Object.class, "_state$volatile");
    public int conflations;
    private volatile Object _state$volatile;

    public StateHolder(Object obj) {
        this._state$volatile = obj;
    }

    /**
     * Reads without locking.
     */
    public final Object getValue() {
        return STATE.get(this);
    }

    public final void setValue(Object obj) {
        int count;
        synchronized (this) {
            // Setting an equal value returns early and leaves the counter untouched.
            if (Objects.equals(STATE.get(this), obj)) {
                return;
            }
            STATE.set(this, obj);
            count = this.conflations;
            // An odd counter means another update is still running; it will pick up the new value.
            if ((count & 1) != 0) {
                this.conflations = count + 2;
                return;
            }
            // The counter is now odd, which marks this caller as the one running the update until
            // the loop below ends.
            count++;
            this.conflations = count;
        }
        // Repeats until no other setter has added 2 since the last check, then makes the counter
        // even again.
        while (true) {
            synchronized (this) {
                int current = this.conflations;
                if (current == count) {
                    this.conflations = count + 1;
                    return;
                }
                count = current;
            }
        }
    }
}
