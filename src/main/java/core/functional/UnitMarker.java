package core.functional;

// Marker instances: UNINITIALIZED for lazy values not computed yet, UNIT for the unit value
public final class UnitMarker {
    public static final UnitMarker UNINITIALIZED = new UnitMarker(0);
    public static final UnitMarker UNIT = new UnitMarker(1);
    public final int state;

    public UnitMarker(int value) {
        state = value;
    }

    @Override
    public String toString() {
        // Markers are compared by identity. State 1 prints as "kotlin.Unit"; any other state uses
        // the default Object text.
        switch (state) {
            case 0:
                return super.toString();
            case 1:
                return "kotlin.Unit";
            default:
                break;
        }
        return super.toString();
    }

}
