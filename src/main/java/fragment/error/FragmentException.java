/*
 * An unchecked base exception that records the fragment involved; a null fragment makes the
 * constructor throw NullPointerException with the message "fragment".
 */
package fragment.error;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public abstract class FragmentException extends RuntimeException {
    public final Fragment fragment;

    public FragmentException(Fragment fragment, String message) {
        super(message);
        Objects.requireNonNull(fragment, "fragment");
        this.fragment = fragment;
    }
}
