/*
 * Drags the floating overlay window built by FloatingDialog and tells a short tap apart from a
 * drag. On down it cancels the pending hide timer and records the window offset and the raw touch
 * point. Moves beyond 10 px shift the window by the raw delta through the WindowManager. On up, a
 * quick still tap either opens PlayerActivity or hides the dialog and schedules a delayed task. A
 * drag instead clamps the window on screen, stores its nearest edge or center and relative
 * distance in AppSettings, and restarts the hide timer.
 */
package app.dab.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.privilia.garberel.activity.DynamicDialogView;
import com.privilia.garberel.activity.PlayerActivity;

import android.support.v4.media.AppSettings;

import androidx.emoji2.text.DelayedTask;

import state.PresetState;

import tasks.HideRunnable;

import util.AppLog;

public final class DialogDragListener implements View.OnTouchListener {
    public final FloatingDialog owner;
    /**
     * Window offset and raw screen point captured on down; every move is computed from these, not
     * from the previous move.
     */
    public int   startWindowX;
    public int   startWindowY;
    public float touchStartRawX;
    public float touchStartRawY;
    public long  touchDownTime;
    /**
     * Set once either axis passes 10 px and stays set until the next down, so a drag that returns
     * to its start still counts as a drag.
     */
    public boolean moved = false;

    public DialogDragListener(FloatingDialog owner) { this.owner = owner; }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        FloatingDialog overlay = owner;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cancel any pending auto-hide so the dialog stays up while the finger is down;
                // the timer restarts at the end of a drag.
                PresetState ps = overlay.hideTimer;
                if (ps != null) {
                    HideRunnable pending = (HideRunnable) ps.content;
                    if (pending != null) {
                        ((Handler) ps.target).removeCallbacks(pending);
                    }
                }
                startWindowX = overlay.layoutParams.x;
                startWindowY = overlay.layoutParams.y;
                touchStartRawX = event.getRawX();
                touchStartRawY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
                moved = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are used because the view moves with its window, so
                // view-relative coordinates would shift under the finger.
                float absDx = Math.abs(event.getRawX() - touchStartRawX);
                float absDy = Math.abs(event.getRawY() - touchStartRawY);
                if (absDx > 10 || absDy > 10) moved = true;
                // Until the threshold is passed the window stays put, so small jitter during a tap
                // does not nudge it.
                if (!moved) return true;

                // New offset is the start offset plus the total raw delta, e.g. start x 100 with
                // the finger going from 300 to 420 gives x 220.
                overlay.layoutParams.x = startWindowX + (int) (event.getRawX() - touchStartRawX);
                overlay.layoutParams.y = startWindowY + (int) (event.getRawY() - touchStartRawY);
                overlay.windowManager.updateViewLayout(v, overlay.layoutParams);
                return true;

            case MotionEvent.ACTION_UP:
                long elapsedTime = System.currentTimeMillis() - touchDownTime;
                // A tap means no movement past the threshold and under 200 ms between down and up;
                // anything else is handled as the end of a drag.
                if (!moved && elapsedTime < 200) {
                    View logo = overlay.logoView;
                    float x = event.getRawX();
                    if (logo != null && logo.getVisibility() == View.VISIBLE) {
                        int[] loc = new int[2];
                        logo.getLocationOnScreen(loc);
                        // Only the x coordinate is checked, so any tap left of the logo's right
                        // edge counts as a logo tap.
                        if (x <= loc[0] + logo.getWidth()) {
                            Context context = overlay.context;
                            Intent intent = new Intent(context, PlayerActivity.class);
                            // The context is the application context taken in FloatingDialog, so
                            // NEW_TASK is needed to start an activity from it; CLEAR_TOP removes
                            // activities above an existing PlayerActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            return true;
                        }
                    }
                    ps = overlay.hideTimer;
                    if (ps != null) {
                        HideRunnable pending = (HideRunnable) ps.content;
                        if (pending != null) {
                            ((Handler) ps.target).removeCallbacks(pending);
                        }
                    }
                    // The dialog is removed from the window, then a new DelayedTask built with
                    // this listener is posted on the dialog's handler to run after 6000 ms.
                    overlay.hide(false);
                    overlay.hideRunnable = new DelayedTask(9, this);
                    overlay.handler.postDelayed(overlay.hideRunnable, 6000L);
                } else {
                    // After a drag, clamp the window so it lies on screen; with gravity TOP|LEFT
                    // from FloatingDialog.show, x and y are offsets from the top-left corner.
                    int vW = v.getWidth();
                    int vH = v.getHeight();
                    int screenWidth = ((DynamicDialogView) v).getScreenWidth();
                    int screenHeight = ((DynamicDialogView) v).getScreenHeight();

                    if (overlay.layoutParams.x < 0) {
                        overlay.layoutParams.x = 0;
                    } else if (overlay.layoutParams.x > screenWidth - vW) {
                        overlay.layoutParams.x = screenWidth - vW;
                    }
                    if (overlay.layoutParams.y < 0) {
                        overlay.layoutParams.y = 0;
                    } else if (overlay.layoutParams.y >= screenHeight - vH) {
                        overlay.layoutParams.y = screenHeight - vH;
                    }

                    // The horizontal position is classified by the smallest of the gaps to the
                    // left edge, the right edge and the screen center, with ties going to left,
                    // then right. Example: width 1080, view 200 and x 100 give gaps 100, 780 and
                    // 340, so the result is "left" with relative distance 100/1080, about 0.093.
                    int distL = overlay.layoutParams.x - 0;
                    int distR = (screenWidth - (overlay.layoutParams.x + vW)) - 0;
                    int distC = Math.abs(((overlay.layoutParams.x + (vW / 2)) - 0) - ((screenWidth - 0) / 2));
                    int smallest = Math.min(Math.min(distL, distR), distC);
                    String posX = (smallest == distL) ? "left" : (smallest == distR) ? "right"
                            : ((overlay.layoutParams.x + (vW / 2)) < screenWidth / 2) ? "center_left" : "center_right";
                    // The gap is stored as a fraction of the screen size; a zero size stores 0
                    // instead of dividing by zero.
                    float relativeX = screenWidth > 0 ? (smallest / (float) screenWidth) : 0;
                    AppSettings.store.putFloat("dls_smallest_distance_x", relativeX);
                    AppSettings.store.putString("dls_position_info_x", posX);

                    // Same rule vertically. Example: height 1920, view 100 and y 900 give gaps
                    // 900, 920 and |950 - 960| = 10, so the center wins, and since 950 is above
                    // 960 the result is "center_top" with about 0.0052.
                    int distT = overlay.layoutParams.y - 0;
                    int distB = (screenHeight - (overlay.layoutParams.y + vH)) - 0;
                    int distCy = Math.abs(((overlay.layoutParams.y + (vH / 2)) - 0) - ((screenHeight - 0) / 2));
                    int smallestY = Math.min(Math.min(distT, distB), distCy);
                    String posY = (smallestY == distT) ? "top" : (smallestY == distB) ? "bottom"
                            : ((overlay.layoutParams.y + (vH / 2)) < screenHeight / 2) ? "center_top" : "center_bottom";
                    float relativeY = screenHeight > 0 ? (smallestY / (float) screenHeight) : 0;
                    AppSettings.store.putFloat("dls_smallest_distance_y", relativeY);
                    AppSettings.store.putString("dls_position_info_y", posY);

                    AppLog.debug("DynamicDialogView/storePosition: positionInfoX=" + posX + " smallestRelativeDistanceX=" + relativeX + " positionInfoY=" + posY + " smallestRelativeDistanceY=" + relativeY);

                    overlay.windowManager.updateViewLayout(v, overlay.layoutParams);
                    // Restart the auto-hide timer that was cancelled on down, if there is one.
                    ps = overlay.hideTimer;
                    if (ps != null) {
                        ps.start();
                    }
                    break;
                }
                break;

            // Other actions, such as cancel, are not consumed.
            default:
                return false;
        }
        return true;
    }
}
