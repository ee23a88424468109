package app.dab.service;

import android.animation.ValueAnimator;
import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Messenger;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.k0_2;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import anim.AnimController;
import app.dab.PcmPlaybackThread;
import autoscroll.ScrollDriver;
import autoscroll.Scroller;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.privilia.garberel.activity.PlayerActivity;

import drag.DragHelper;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

import prefs.PreferenceAdapter;
import prefs.PrefsFragment;
import prefs.PrefsHost;
import sheet.SettleTracker;
import util.AppLog;
import util.SlideshowAdapter;
import widget.OverflowPresenter;
import widget.PopupListView;

/**
 * Runs one of several posted tasks, chosen by its type.
 */
public final class DispatchRunnable implements Runnable
{
    /**
     * The type decides which class payload is cast to. A type paired with the wrong payload throws
     * ClassCastException in run().
     */
    public final int type;
    public final Object payload;
    public DispatchRunnable(int index, Object param)
    {
        type = index;
        this.payload = param;
    }

    @Override
    public final void run() {
        PcmPlaybackThread playbackThread;
        switch(type)
        {
            case 1:
                androidx.fragment.app.e_2 endTask = (androidx.fragment.app.e_2) payload;
                endTask.b.endViewTransition(endTask.c);
                endTask.d.d();
                return;
            case 2:
                androidx.fragment.app.m_2 dismissTask = (androidx.fragment.app.m_2)payload;
                dismissTask.V.onDismiss(dismissTask.d0);
                return;
            case 3:
                ((k0_2)payload).x(true);
                return;
            case 4:
                ((PrefsHost)payload).refreshPrefs();
                return;
            case 5:
                ViewGroup group = ((PrefsFragment)payload).listView;
                group.focusableViewAvailable(group);
                return;
            case 6:
                synchronized(this){
                    ((androidx.preference.PreferenceGroup)payload).mIdRecycleCache.clear();
                }
                return;
            case 7:
                ((PreferenceAdapter)payload).refresh();
                return;
            case 8:
                ((InputMethodManager)((View)payload).getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(((View)payload), 1);
                return;
            case 9:
                AnimController animController = (AnimController) payload;
                ValueAnimator animator = animController.animator;
                // State 1 cancels the running animation and falls through to state 2. State 3 and
                // unknown states return, so an animation that is already reversing is not
                // restarted.
                switch (animController.state)
                {
                    case 1:
                        animator.cancel();
                    case 2:
                        break;
                    case 3:
                    default:
                        return;
                }
                animController.state = 3;
                // The animation reverses from its current value to 0 over 500 ms. For example, if
                // it is cancelled at 0.6 it then runs 0.6 → 0.
                float collapseProgress = (float)animator.getAnimatedValue();
                float expandProgress = 0.0F;
                animator.setFloatValues(collapseProgress, expandProgress);
                animator.setDuration(500L);
                animator.start();
                return;
            case 10:
                ((StaggeredGridLayoutManager)payload).checkForGaps();
                return;
            case 11:
                ((PopupListView)payload).hoverRunnable = null;
                ((PopupListView)payload).drawableStateChanged();
                return;
            case 12:
                if(((SearchView.SearchAutoComplete)payload).mHasPendingShowSoftInputRequest)
                {
                    ((InputMethodManager) ((SearchView.SearchAutoComplete) payload).getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(((SearchView.SearchAutoComplete) payload), 0);
                    ((SearchView.SearchAutoComplete) payload).mHasPendingShowSoftInputRequest = false;
                }
                return;
            case 13:
                ActionMenuView menuView = ((Toolbar)payload).mMenuView;
                if(menuView != null) {
                    OverflowPresenter presenter = menuView.mPresenter;
                    if(presenter != null) {
                        presenter.showOverflowMenu();
                        return;
                    }

                    return;
                }

                return;
            case 14:
                ScrollDriver driver = (ScrollDriver)payload;
                PopupListView listView = driver.view;
                Scroller scroller = driver.scroller;
                // Nothing happens unless running is set. The first run after a start initialises
                // the scroller timestamps once.
                if(driver.running) {
                    if(driver.startPending) {
                        driver.startPending = false;
                        scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
                        scroller.stopTime = -1L;
                        scroller.lastTime = scroller.startTime;
                        scroller.progress = 0.5f;
                    }

                    // Scrolling continues while no stop time is set, or until duration has passed
                    // after the stop, and only while the list can still scroll.
                    if((scroller.stopTime <= 0 || AnimationUtils.currentAnimationTimeMillis() <= scroller.stopTime + ((long)scroller.duration)) && (driver.canContinue())) {
                        if(driver.cancelPending) {
                            driver.cancelPending = false;
                            long eventTime = SystemClock.uptimeMillis();
                            // Action 3 is ACTION_CANCEL. It is sent once so the list drops any
                            // touch in progress before scrolling by code.
                            MotionEvent cancelEvent = MotionEvent.obtain(eventTime, eventTime, 3, 0f, 0f, 0);
                            listView.onTouchEvent(cancelEvent);
                            cancelEvent.recycle();
                        }

                        // A lastTime of 0 means the start branch above never ran.
                        if(scroller.lastTime == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }

                        long now = AnimationUtils.currentAnimationTimeMillis();
                        float value = scroller.interpolate(now);
                        long elapsed = now - scroller.lastTime;
                        scroller.lastTime = now;
                        // -4v²+4v is 0 at v=0 and v=1 and peaks at 1 when v=0.5. For example, 16
                        // ms elapsed, v=0.5 and pixelScale 2 give 32 px. With v=0.25 they give 24
                        // px.
                        int delta = (int)(elapsed * ((-4f * value * value) + 4f * value) * scroller.pixelScale);
                        driver.list.scrollListBy(delta);
                        WeakHashMap viewMap = SlideshowAdapter.viewMap;
                        // The task reposts itself every animation frame until the condition above
                        // fails.
                        listView.postOnAnimation(this);
                        return;
                    }

                    // Once running is cleared the loop stops, and a new start has to post the task
                    // again.
                    driver.running = false;
                }

                return;
            case 15:
                ((DragHelper) payload).setState(0);
                return;
            case 16:
                playbackThread = (PcmPlaybackThread) payload;
                try
                {
                    // This case blocks in sleep for seconds at a time, so it must run on its own
                    // thread. If interrupted during this first 2 s wait, it exits without touching
                    // the volume.
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ignored)
                {
                    return;
                }
                // The outer loop only resets okCnt to -1, which means not muted.
                while (true)
                {
                    int okCnt = -1;
                    while (true)
                    {
                        AudioTrack track = playbackThread.audioTrack;
                        stop:
                        {
                            // With no track yet, it polls once a second. continue re-reads the
                            // field.
                            if (track == null)
                            {
                                try
                                {
                                    Thread.sleep(1000L);
                                    continue;
                                }
                                catch (InterruptedException ignored)
                                {
                                    // An interrupt while waiting for a track leads to the
                                    // volume-restore exit below.
                                    break stop;
                                }
                            }
                            try
                            {
                                // Underruns are counted over a 3 s window, and newCount is the
                                // increase in that window. If getUnderrunCount throws
                                // IllegalStateException, control goes to the exit path.
                                int oldCount = track.getUnderrunCount();
                                try
                                {
                                    Thread.sleep(3000L);
                                }
                                catch (InterruptedException ignored)
                                {
                                    break stop;
                                }
                                int newCount = playbackThread.audioTrack.getUnderrunCount() - oldCount;

                                AppLog.debug(String.format("PcmThread/stutteringMuteRun: AudioTrack previous_underruns=%d new_underruns=%d ok_cnt_down=%d", oldCount, newCount, okCnt));
                                // Two or more new underruns mean stuttering. Audio is muted only
                                // on the first bad window. Every bad window notifies the player
                                // and resets the countdown to 2.
                                if (newCount >= 2)
                                {
                                    if (okCnt == -1)
                                    {
                                        AppLog.debug("PcmThread/mute");
                                        try
                                        {
                                            AudioTrack muteTrack = playbackThread.audioTrack;
                                            if (muteTrack == null)
                                            {
                                                AppLog.warn("AudioTools/setVolume: audioTrack=null");
                                            }
                                            else
                                            {
                                                muteTrack.setVolume(0.0F);
                                            }
                                        }
                                        catch (IllegalStateException ignored)
                                        {
                                        }
                                        playbackThread.paused = true;
                                    }
                                    Reference handlerRef = PlayerActivity.handlerRef;
                                    if (handlerRef != null)
                                    {
                                        Handler handler = (Handler) handlerRef.get();
                                        if (handler != null)
                                        {
                                            // Removing the message first keeps at most one 1020
                                            // queued.
                                            handler.removeMessages(1020);
                                            handler.sendMessage(handler.obtainMessage(1020));
                                        }
                                    }
                                    okCnt = 2;
                                    continue;
                                }
                                // A window with exactly one underrun neither counts down nor
                                // resets. For example, after a mute, windows of 0, 1, 0 underruns
                                // unmute on the third window.
                                if (newCount == 0)
                                {
                                    if (okCnt > 0)
                                    {
                                        okCnt--;
                                    }
                                    if (okCnt == 0)
                                    {
                                        AppLog.debug("PcmThread/unmute");
                                        try
                                        {
                                            AudioTrack unmuteTrack = playbackThread.audioTrack;
                                            float volume = playbackThread.volume;
                                            if (unmuteTrack == null)
                                            {
                                                AppLog.warn("AudioTools/setVolume: audioTrack=null");
                                            }
                                            else
                                            {
                                                unmuteTrack.setVolume(volume);
                                            }
                                        }
                                        catch (IllegalStateException ignored)
                                        {
                                        }
                                        playbackThread.paused = false;
                                        // Leaving the inner loop lets the outer loop reset okCnt
                                        // to -1, and watching continues.
                                        break;
                                    }
                                }
                                continue;
                            }
                            catch (IllegalStateException ignored)
                            {
                            }
                        }
                        // interrupted or track failed: restore the volume and stop watching
                        AppLog.debug("PcmThread/unmute");
                        try
                        {
                            AudioTrack exitTrack = playbackThread.audioTrack;
                            float exitVolume = playbackThread.volume;
                            if (exitTrack == null)
                            {
                                AppLog.warn("AudioTools/setVolume: audioTrack=null");
                            }
                            else
                            {
                                exitTrack.setVolume(exitVolume);
                            }
                        }
                        catch (IllegalStateException ignored)
                        {
                        }
                        AppLog.debug("PcmThread/stutteringMuteRun: exit");
                        return;
                    }
                }
            // Runs on the service handler because of binderDied. The client entry is removed by
            // its messenger's binder.
            case 0:
                ClientRecord clientRecord = (ClientRecord)payload;
                clientRecord.service.clients.remove(((Messenger)clientRecord.callback.messenger).getBinder());
                return;
            default:
                SettleTracker tracker = (SettleTracker) payload;
                // Cleared first so another settle task can be posted. If the helper is still
                // settling, settleTo runs again. Otherwise a state of 2 is committed to the target
                // state.
                tracker.posted = false;
                BottomSheetBehavior behavior = (BottomSheetBehavior) tracker.behavior;
                DragHelper dragHelper = behavior.viewDragHelper;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    tracker.settleTo(tracker.targetState);
                } else if (behavior.state == 2) {
                    behavior.setStateInternal(tracker.targetState);
                }
                return;
        }
    }
}
