package solar.twilight;

import org.shredzone.commons.suncalc.util.JulianDate;

import java.util.function.Function;

// Evaluates the solar calculator at the time derived from the given value
public final class AngleFunction implements Function<Double, Double> {
    public final int kind;
    public final SolarCalculator calc;
    public final JulianDate julianDate;

    public AngleFunction(SolarCalculator calc, JulianDate julianDate, int kind) {
        this.kind = kind;
        this.calc = calc;
        this.julianDate =
        julianDate;
    }

    /**
     * Returns the calculator's elevation result at julianDate.atHour(hours). It throws
     * IllegalStateException if the calculator has no latitude or longitude.
     */
    @Override
    public Double apply(final Double hours) {
        switch (kind) {
            case 0: {
                return calc.elevation(julianDate.atHour(hours));
            }
            default: {
                return calc.elevation(julianDate.atHour(hours));
            }
        }
    }
}
