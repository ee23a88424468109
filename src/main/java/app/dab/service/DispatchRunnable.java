/*
 * Runs one posted action chosen by type and casts payload to whatever that action needs. Type 5
 * focuses a preference fragment's list, 8 shows the soft keyboard for a view, 13 opens a toolbar's
 * overflow menu, and 16 runs a long-lived watchdog over a PcmPlaybackThread's AudioTrack. Any
 * other type makes run return at once. The watchdog samples underrun counts in 3 s windows and,
 * when playback stutters, mutes the track, sets the thread's paused flag and posts message 1020 to
 * the player handler. It restores the thread's volume after two clean windows, and it ends on
 * interrupt or when the track fails.
 */
package app.dab.service;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import app.dab.PcmPlaybackThread;

import com.privilia.garberel.activity.PlayerActivity;

import java.lang.ref.Reference;

import util.AppLog;

/**
 * Runs one of several posted tasks, chosen by its type.
 */
public final class DispatchRunnable implements Runnable
{
    public final int type;
    /**
     * The cast in run must match type: PreferenceFragmentCompat for 5, View for 8, Toolbar for 13,
     * PcmPlaybackThread for 16; otherwise run throws ClassCastException.
     */
    public final Object payload;
    public DispatchRunnable(int kind, Object payload)
    {
        type = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        PcmPlaybackThread playbackThread;
        switch(type)
        {
            case 5:
                ViewGroup group = ((PreferenceFragmentCompat)payload).getListView();
                group.focusableViewAvailable(group);
                return;
            case 8:
                ((InputMethodManager)((View)payload).getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(((View)payload), InputMethodManager.SHOW_IMPLICIT);
                return;
            case 13:
                Toolbar toolbar = (Toolbar)payload;
                // The overflow menu is shown only when the toolbar reports it can show it.
                if(toolbar.canShowOverflowMenu()) {
                    toolbar.showOverflowMenu();
                }

                return;
            case 16:
                playbackThread = (PcmPlaybackThread) payload;
                try
                {
                    // This is a 2 s delay before watching starts; an interrupt here returns
                    // without touching the volume.
                    Thread.sleep(2000L);
                }
                catch (InterruptedException ignored)
                {
                    return;
                }
                // After an unmute breaks the inner loop, this loop restarts with okCnt back at -1,
                // so watching goes on for the next stutter.
                while (true)
                {
                    // A value of -1 means not muted. A stutter sets okCnt to 2, and each window
                    // with zero underruns counts it down. For example, windows with 3, 0, 0
                    // underruns give mute, then okCnt 1, then okCnt 0 and unmute. A window with
                    // exactly 1 underrun neither counts down nor resets.
                    int okCnt = -1;
                    while (true)
                    {
                        // The track is read again on every pass, so a track that is replaced or
                        // cleared on the playback thread is picked up.
                        AudioTrack track = playbackThread.audioTrack;
                        stop:
                        {
                            // With no track yet, the loop polls once a second; an interrupt goes
                            // to the exit path.
                            if (track == null)
                            {
                                try
                                {
                                    Thread.sleep(1000L);
                                    continue;
                                }
                                catch (InterruptedException ignored)
                                {
                                    // Leaving the labeled block skips to the code that restores
                                    // the volume and exits.
                                    break stop;
                                }
                            }
                            try
                            {
                                // Underruns of this track are counted over a 3 s window, and
                                // newCount is the increase in that window. If getUnderrunCount throws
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
                                int newCount = track.getUnderrunCount() - oldCount;

                                AppLog.debug(String.format("PcmThread/stutteringMuteRun: AudioTrack previous_underruns=%d new_underruns=%d ok_cnt_down=%d", oldCount, newCount, okCnt));
                                // Two or more underruns in one window count as stuttering.
                                if (newCount >= 2)
                                {
                                    // Only the first stutter mutes; a stutter that comes while
                                    // already muted only resets the countdown to 2.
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
                                    Reference handlerRef = PlayerActivity.playerHandlerRef;
                                    if (handlerRef != null)
                                    {
                                        Handler handler = (Handler) handlerRef.get();
                                        if (handler != null)
                                        {
                                            // Any pending 1020 is removed first, so at most one
                                            // such message from here waits in the queue.
                                            handler.removeMessages(1020);
                                            handler.sendMessage(handler.obtainMessage(1020));
                                        }
                                    }
                                    // Unmuting then needs two clean windows in a row.
                                    okCnt = 2;
                                    continue;
                                }
                                if (newCount == 0)
                                {
                                    if (okCnt > 0)
                                    {
                                        okCnt--;
                                    }
                                    // The count reaches 0 only after counting down from a positive
                                    // value, so -1 (not muted) never triggers an unmute.
                                    if (okCnt == 0)
                                    {
                                        AppLog.debug("PcmThread/unmute");
                                        try
                                        {
                                            AudioTrack unmuteTrack = playbackThread.audioTrack;
                                            // Unmuting restores the thread's stored volume, not
                                            // 1.0.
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
                                        break;
                                    }
                                }
                                // A window with 1 underrun, or a clean window that leaves the
                                // countdown above 0, moves on to the next window.
                                continue;
                            }
                            catch (IllegalStateException ignored)
                            {
                            }
                        }
                        // interrupted or track failed: restore the volume and stop watching
                        AppLog.debug("PcmThread/unmute");
                        // The exit path restores the stored volume even if no mute happened, then
                        // ends the watchdog.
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
        }
    }
}
