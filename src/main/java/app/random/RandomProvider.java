/*
 * Hands out a separate Random for each calling thread, created on that thread's first call to
 * getRandom.
 */
package app.random;

import java.util.Random;

import java.util.Objects;

public final class RandomProvider {
    public final ThreadLocal<Random> threadLocal = ThreadLocal.withInitial(Random::new);

    public final Random getRandom() {
        Object random = threadLocal.get();
        Objects.requireNonNull(random, "get(...)");
        return (Random) random;
    }
}
