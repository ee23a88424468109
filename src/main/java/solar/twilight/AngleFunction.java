package solar.twilight;

import org.shredzone.commons.suncalc.util.JulianDate;

import java.util.function.Function;

// Evaluates the solar calculator at the time derived from the given value
public final class AngleFunction implements java.util.function.Function<Double,Double> {
    public final int kind;
    public final SolarCalculator solar;
    public final JulianDate converter;

    public AngleFunction(SolarCalculator solar, JulianDate converter, int kind) {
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
                return solar.elevation(converter.atHour(degrees));
            }
            default: {
                return solar.elevation(converter.atHour(degrees));
            }
        }
    }
}
