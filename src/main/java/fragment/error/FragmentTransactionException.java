/*
 * A fragment exception subtype with no added state; it passes its fragment and message on to the
 * base class.
 */
package fragment.error;

import androidx.fragment.app.Fragment;

public final class FragmentTransactionException extends FragmentException {
    public FragmentTransactionException(Fragment fragment, String message) {
        super(fragment, message);
    }
}
