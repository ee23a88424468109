package solar.twilight;

import astro.SolarTime;

import java.util.function.Function;

// Evaluates the solar calculator at the time derived from the given value
public final class AngleFunction implements java.util.function.Function<Double,Double> {
    public final int kind;
    public final SolarCalculator solar;
    public final SolarTime converter;

    public AngleFunction(SolarCalculator solar, SolarTime converter, int kind) {
        this.kind = kind;
        this.solar = solar;
        this.converter =
        converter;
    }

    /**
     * Returns the calculator's elevation result at converter.plus(argument). It throws
     * IllegalStateException if the calculator has no latitude or longitude.
     */
    @Override
    public Double apply(final Double degrees) {
        switch (kind) {
            case 0: {
                return solar.elevation(converter.plus(degrees));
            }
            default: {
                return solar.elevation(converter.plus(degrees));
            }
        }
    }
}
