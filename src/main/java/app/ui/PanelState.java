/*
 * Plain mutable record of one panel's state: feature id, decor and panel views, menu with its list
 * presenter and context, frozen menu state, placement values, and flags for prepared, open,
 * handled and refresh. It has no behavior of its own.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ListMenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;

public final class PanelState {
    public boolean isOpen;
    public int featureId;
    public Bundle frozenMenuState;
    public boolean wasLastOpen;
    public boolean isHandled;
    public ViewGroup decorView;
    public boolean isPrepared;
    public View createdPanelView;
    public MenuBuilder menu;
    public Context listPresenterContext;
    public View shownPanelView;
    public boolean refreshDecorView;
    public int background;
    public ListMenuPresenter menuPresenter;
    public int gravity;
    public int windowAnimations;
}
