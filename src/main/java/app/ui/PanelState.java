package app.ui;

import android.os.Bundle;
import android.view.View;

import app.menu.PanelMenu;
import app.menu.PanelMenuPresenter;
import app.view.ThemedContext;

/**
 * Mutable record of one panel's state. The fields are public and enforce nothing themselves, so
 * the code that writes them keeps them consistent.
 */
public final class PanelState {
    public boolean isOpen;
    public int featureId;
    public Bundle frozenMenuState;
    public boolean wasLastOpen;
    public boolean isHandled;
    public DecorFrameLayout decorView;
    public boolean isPrepared;
    public View createdPanelView;
    public PanelMenu menu;
    public ThemedContext listPresenterContext;
    public View shownPanelView;
    public boolean refreshDecorView;
    public int background;
    public PanelMenuPresenter menuPresenter;
    public int gravity;
    public int windowAnimations;
}
