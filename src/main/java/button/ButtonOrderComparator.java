/*
 * Orders the buttons of one toggle group, using the group's own child order as the last
 * tie-breaker, so that two distinct children never compare equal. Both arguments are cast to
 * MaterialButton, so any other type throws ClassCastException.
 */
package button;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Sorts by checked state, then by pressed state, then by child index in the group. For the booleans,
 * false sorts before true.
 */
public final class ButtonOrderComparator implements Comparator {
    public final MaterialButtonToggleGroup group;

    public ButtonOrderComparator(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.group = materialButtonToggleGroup;
    }

    @Override
    public final int compare(Object first, Object second) {
        int byChecked;
        int byPressed;
        int byIndex;
        MaterialButton materialButton = (MaterialButton) first;
        MaterialButton otherButton = (MaterialButton) second;
        // Boolean comparison gives -1 when only the second button is checked, so an unchecked
        // button goes ahead of a checked one.
        byChecked = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(otherButton.isChecked()));
        if (byChecked != 0) {
            return byChecked;
        }
        byPressed = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(otherButton.isPressed()));
        if (byPressed != 0) {
            return byPressed;
        }
        MaterialButtonToggleGroup materialButtonToggleGroup = this.group;
        // A button outside the group has index -1, so it sorts before every child.
        byIndex = Integer.valueOf(materialButtonToggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(materialButtonToggleGroup.indexOfChild(otherButton)));
        return byIndex;
    }
}
