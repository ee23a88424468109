/*
 * Owns a floating overlay window shown above other apps. The dialog layout is inflated once, added
 * to the WindowManager on show and removed on hide. layoutParams, the handler, hideTimer and
 * hideRunnable are shared with DialogDragListener, which moves the window and reschedules hiding,
 * so show must run before any touch reaches the view.
 */
package app.dab.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.privilia.garberel.R;
import com.privilia.garberel.activity.DynamicDialogView;
import com.privilia.garberel.activity.PlayerActivity;

import androidx.emoji2.text.DelayedTask;

import state.PresetState;

import tasks.HideRunnable;

public final class FloatingDialog {
    public static FloatingDialog instance;

    public final Context context;
    public final DynamicDialogView dialogView;
    public final TextView textView;
    public final ImageView logoView;
    public final WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public final Handler handler = new Handler(Looper.getMainLooper());

    public PresetState hideTimer;
    public DelayedTask hideRunnable;

    public int duration = -1;

    /**
     * The view is inflated with the application context and no parent, and is not attached until
     * show; a missing WindowManager fails construction at once.
     */
    public FloatingDialog(PlayerActivity activity) {
        this.context = activity.getApplicationContext();
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (this.windowManager == null) {
            throw new RuntimeException("Could not get WindowManager");
        }
        this.dialogView = (DynamicDialogView) LayoutInflater.from(context)
                .inflate(R.layout.dialog_dls, null);
        this.logoView = dialogView.findViewById(R.id.logo);
        this.textView = dialogView.findViewById(R.id.dlsPopup);
    }

    /**
     * Cancels the timer's pending HideRunnable first; the posted hideRunnable is cancelled and
     * cleared only when removeAutoHideCallback is true. The view is removed only while attached,
     * since removeView throws for a view the window manager does not hold.
     */
    public void hide(boolean removeAutoHideCallback) {
        PresetState ps = hideTimer;
        if (ps != null) {
            HideRunnable pending = (HideRunnable) ps.content;
            if (pending != null) {
                ((Handler) ps.target).removeCallbacks(pending);
            }
        }
        if (removeAutoHideCallback && hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
            hideRunnable = null;
        }
        View view = dialogView;
        if (view != null && view.getParent() != null) {
            windowManager.removeView(view);
        }
    }

    public void show() {
        DynamicDialogView view = dialogView;
        if (view == null) {
            return;
        }
        // An attached view only refreshes its position; otherwise a new window is added.
        if (view.getParent() != null) {
            view.updatePosition();
        } else {
            // Fresh parameters are built each time the view is added, so x and y start at 0. The
            // overlay type needs API 26 or later and the draw-over-other-apps permission, and
            // FLAG_NOT_FOCUSABLE lets key input go to the window behind.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            windowManager.addView(view, layoutParams);
            // A new drag listener is set on each add; it reads the layoutParams set just above.
            dialogView.setOnTouchListener(new DialogDragListener(this));
        }
    }

}
