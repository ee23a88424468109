package com.privilia.garberel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.media.AppSettings;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.FrameLayout;

import util.AppLog;

import dialogs.DialogListener;

import app.ui.MultiEventReceiver;

/**
 * A frame that sizes and places its own window from stored preferences. Placement is computed when
 * it is attached.
 */
public class DynamicDialogView extends FrameLayout {
    public DynamicDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    // Receiver for configuration changes
    public final MultiEventReceiver screenReceiver = new MultiEventReceiver(
        1
        , this
    );

    // Variables to store screen dimensions
    public int screenWidth = 0;
    public int screenHeight = 0;

    /**
     * A field initializer, so it runs during construction. It uses the application context.
     */
    public final WindowManager windowManager = (WindowManager) getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

    public void setListener(final DialogListener listener) {
    }

    // Method to position and resize the dialog
    public final void updatePosition() {
        // From Android 12, bounds come from WindowMetrics; older versions use Display.getSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = windowMetrics.getBounds();
            screenWidth = bounds.width();
            screenHeight = bounds.height();
        } else { // Other versions - attempt to retrieve display metrics
            Point point = new Point();
            windowManager.getDefaultDisplay().getSize(point);
            screenWidth = point.x;
            screenHeight = point.y;
        }

        // Measure dialog dimensions based on content
        measure(
            MeasureSpec.makeMeasureSpec(screenWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(screenHeight, MeasureSpec.AT_MOST)
        );

        // Measured with AT_MOST, so the content may come out smaller than the screen.
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Get the window layout params
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();

        // Calculate new width and height (limiting width to 50% of screen width)
        int newWidth = Math.min((int) (screenWidth * 0.5f), measuredWidth);
        // Width is capped at half the screen, height is not. Example: screen 1000 wide, content
        // 700 wide gives width 500.
        int newHeight = measuredHeight;

        // Update layout params with new dimensions
        params.width = newWidth;
        params.height = newHeight;

        int newX;
        // Local copies keep the same sizes for every computation and for the log line.
        final int width = screenWidth;
        final int height = screenHeight;

        // Read from AppSettings.store.prefs, so app initialization must have run. The distance is a fraction of
        // screen size, defaulting to 0.
        String positionInfoX = ((SharedPreferences) AppSettings.store.prefs).getString("dls_position_info_x", "center");
        float smallestRelativeDistanceX = ((SharedPreferences) AppSettings.store.prefs).getFloat("dls_smallest_distance_x", 0.0F);

        // Unknown values fall back to center. Example: "left" with 0.1 on a 1920 wide screen gives
        // x = 192. Whatever the case, x is later clamped to [0, screen - width].
        switch (positionInfoX) {
            case "left" -> {
                // Near the left edge of the screen
                newX = (int) (width * smallestRelativeDistanceX);
            }
            case "right" -> {
                // Near the right edge of the screen
                newX = width - newWidth - (int) (width * smallestRelativeDistanceX);
            }
            // Example: screen 1920, width 600 gives centerX = 660. A distance of 0.1 gives 192, so
            // center_left yields 468 and center_right yields 852.
            case "center_right", "center_left" -> {
                // Center-left or center-right. Place it related to the smallest distance x
                int centerX = (width / 2) - (newWidth / 2);
                int distanceXRelativeToScreen = (int) (width * smallestRelativeDistanceX);
                if ("center_left".equals(positionInfoX)) {
                    // Center-left. Place it to the left of the center
                    newX = Math.max(0, centerX - distanceXRelativeToScreen);
                } else {
                    // Center-right. Place it to the right of the center
                    newX = Math.min(centerX + distanceXRelativeToScreen, width - newWidth);
                }
            }
            default -> {
                // Default to center. Place it in the center of the screen
                newX = (width / 2) - (newWidth / 2);
            }
        }

        // Update layout parameters with the X position kept within the screen boundaries
        params.x = Math.max(0, Math.min(newX, width - newWidth));

        // Position the dialog based on user preferences
        // - Get user-defined position info for vertical placement (center, top, bottom)
        String positionInfoY = ((SharedPreferences) AppSettings.store.prefs).getString("dls_position_info_y", "center");
        // Get user-defined minimum distance from the edges of the screen
        float smallestRelativeDistanceY = ((SharedPreferences) AppSettings.store.prefs).getFloat("dls_smallest_distance_y", 0.0F);
        int newY;
        // Same scheme as the horizontal one. When the dialog is taller than the screen, the clamp
        // below yields y = 0.
        switch (positionInfoY) {
            case "top" -> {
                // Top - position it near the top edge of the screen
                newY = (int) (height * smallestRelativeDistanceY);
            }
            case "bottom" -> {
                // Bottom - position it near the bottom edge of the screen
                newY = height - newHeight - (int) (height * smallestRelativeDistanceY);
            }
            case "center_top", "center_bottom" -> {
                // Center-top or center-bottom. Position it related to the smallest distance Y
                // Calculate the y-coordinate for centering the dialog vertically
                int centerY = (height / 2) - (newHeight / 2);
                // Calculate the distance from the center to the top/bottom edges of the screen
                int distanceYRelativeToScreen = (int) (height * smallestRelativeDistanceY);
                if ("center_top".equals(positionInfoY)) {
                    // Center-top. Position it above the center
                    newY = Math.max(0, centerY - distanceYRelativeToScreen);
                } else {
                    // Center-bottom. Position it below the center
                    newY = Math.min(centerY + distanceYRelativeToScreen, height - newHeight);
                }
            }
            default -> {
                // Default to center vertically
                newY = (height / 2) - (newHeight / 2);
            }
        }

        // Update layout parameters with the Y position kept within the screen boundaries (0 and height - newHeight)
        params.y = Math.max(0, Math.min(newY, height - newHeight));

        // Logs newX and newY before clamping, so they may differ from the applied position.
        AppLog.log("DynamicDialogView/calculateNewPosition: positionInfoX=" + positionInfoX + " smallestRelativeDistanceX=" + smallestRelativeDistanceX + " newX=" + newX
            + " positionInfoY=" + positionInfoY + " smallestRelativeDistanceY=" + smallestRelativeDistanceY + " newY=" + newY
            + " screenWidth=" + width + " screenHeight=" + height);

        // The root view must have been added through this WindowManager; its layout params are
        // cast to WindowManager.LayoutParams above.
        windowManager.updateViewLayout(this.getRootView(), params);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Register broadcast receiver for configuration changes
        IntentFilter filter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registration here must stay paired with the unregister in onDetachedFromWindow.
        // Unregistering a receiver that was never registered throws IllegalArgumentException.
        getContext().registerReceiver(screenReceiver, filter);

        // Initial placement, done once the receiver is registered.
        updatePosition();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregister broadcast receiver when the view is detached
        getContext().unregisterReceiver(screenReceiver);
    }

}
