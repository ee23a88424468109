/*
 * A fragment exception subtype with no added state; it passes the fragment and message to the
 * base.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentLookupException extends FragmentException {
    public FragmentLookupException(Fragment fragment, String message) {
        super(fragment, message);
    }
}
