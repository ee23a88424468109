/*
 * An abstract ConstraintLayout base whose no-argument constructor passes a null context and null
 * attributes to the superclass.
 */
package ui;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintView extends ConstraintLayout {
    public static final int NO_STATE = 0;

    protected BaseConstraintView() {
        super(null, null);
    }
}
