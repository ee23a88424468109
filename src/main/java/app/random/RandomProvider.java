package app.random;

import java.util.Random;

import checks.Equality;

public final class RandomProvider extends PlatformRandom {
    public final RandomThreadLocal threadLocal = new RandomThreadLocal();

    /**
     * Returns the value threadLocal holds for the calling thread, checked for null before the cast
     * to Random.
     */
    @Override
    public final Random getRandom() {
        Object random = threadLocal.get();
        Equality.checkResultNotNull(random, "get(...)");
        return (Random) random;
    }
}
