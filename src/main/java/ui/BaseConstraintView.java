package ui;

import androidx.constraintlayout.widget.ConstraintLayout;

import common.AppViewMarker;

/**
 * Abstract base that passes both constructor arguments as null, so it receives no Context.
 */
public abstract class BaseConstraintView extends ConstraintLayout implements AppViewMarker {
    public static final int NO_STATE = 0;

    protected BaseConstraintView() {
        super(null, null);
    }
}
