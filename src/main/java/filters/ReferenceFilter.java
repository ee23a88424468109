package filters;

import java.lang.ref.Reference;
import java.util.function.Predicate;

/**
 * Kind 3 matches references whose referent has been collected, so that removeIf drops the
 * station lists that no longer exist.
 */
public final class ReferenceFilter implements Predicate {
    public final int kind;

    public ReferenceFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean test(Object object) {
        switch (kind) {
            case 3:
                return ((Reference) object).get() == null;
            default:
                return false;
        }
    }
}
