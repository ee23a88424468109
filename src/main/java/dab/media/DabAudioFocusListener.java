/*
 * Turns audio focus changes into messages for the service's DAB handler. Most focus values post
 * message 34 with a volume code in arg1. A permanent loss posts message 37 instead, and when the
 * "finishFocus" setting is true it also sends 401 to the player activity handler and stops the
 * service. Nothing is sent once the service has been collected or while it has no DAB handler.
 */
package dab.media;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.AppSettings;

import com.privilia.garberel.service.DabService;

import java.lang.ref.WeakReference;

import util.AppLog;

public final class DabAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    /**
     * This is a weak reference, so the listener registered with AudioManager does not keep the
     * service alive, and get() may return null later.
     */
    public final WeakReference<DabService> serviceRef;

    /**
     * This flag is read on every LOSS_TRANSIENT_CAN_DUCK callback, so a change takes effect from
     * the next one. With the default false the code sent is 202.
     */
    public boolean muteDuringNotifications = false;

    public DabAudioFocusListener(DabService service) {
        this.serviceRef = new WeakReference<DabService>(service);
    }

    /**
     * Handles changes in audio focus, for example as a result of another application requesting
     * audio focus.
     *
     * @param focusChange the new audio focus state, one of the AudioManager AUDIOFOCUS_* values
     */
    @Override
    public final void onAudioFocusChange(int focusChange) {
        // Only a full AUDIOFOCUS_GAIN uses this delay; every other case leaves delayMillis at 0.
        final int TO_FULL_VOLUME_DELAY_MILLIS = 2000; // in milliseconds (2 seconds)

        DabService service = this.serviceRef.get();
        if (service == null) {
            AppLog.warn("CustomAudioFocusChangeListener: DabService is null, ignoring focus change.");
            return;
        }

        Handler dabHandler = service.getDabHandler();
        if (dabHandler == null) {
            AppLog.warn("CustomAudioFocusChangeListener: dabHandler is null. Is the DabThread running?");
            return;
        }

        AppLog.debug("PlayerActivity/onAudioFocusChange: focusChange=" + focusChange);
        // volume code sent as arg1 of message 34; -1 means nothing to send
        int desiredVolume = -1;
        int delayMillis = 0;
        // AUDIOFOCUS_LOSS and unknown values leave desiredVolume at -1, so no volume message is
        // sent for them below.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_GAIN");
                desiredVolume = 200;
                // Example: GAIN queues message 34 with arg1 200 to run in 2000 ms. If
                // LOSS_TRANSIENT arrives within that time, its removeMessages(34) drops the
                // pending 200, and 201 is sent with no delay.
                delayMillis = TO_FULL_VOLUME_DELAY_MILLIS;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_GAIN_TRANSIENT");
                desiredVolume = 200;
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                desiredVolume = 200;
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus --> stop playback, optionally shut down
                if (AppSettings.store.getBoolean("finishFocus")) {
                    AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_LOSS --> shutting down");
                    // Message 37 goes out in both branches; the shutdown branch also finishes the
                    // activity and stops the service.
                    dabHandler.obtainMessage(37).sendToTarget();
                    if (service.playerActivityHandler != null) {
                        AppLog.debug("DabService/finishPlayerActivity: notifying PlayerActivity to finish");
                        service.playerActivityHandler.sendEmptyMessage(401);
                        // The field is cleared after sending 401, so later readers such as the
                        // media session callback find null and only log.
                        service.playerActivityHandler = null;
                    }
                    // The messages are queued before stopSelf, so they are already on their
                    // handlers when the service is asked to stop.
                    service.stopSelf();
                } else {
                    AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_LOSS --> stop playback");
                    dabHandler.obtainMessage(37).sendToTarget();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_LOSS_TRANSIENT");
                desiredVolume = 201;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                AppLog.debug("CustomAudioFocusChangeListener/onAudioFocusChange: focusChange=AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                        + " muteDuringNotifications=" + muteDuringNotifications);
                if (muteDuringNotifications) {
                    desiredVolume = 203; // mute instead of ducking
                } else {
                    desiredVolume = 202;
                }
                break;
            default:
                // An unknown value is only logged; no message is sent for it.
                AppLog.error("CustomAudioFocusChangeListener/onAudioFocusChange: Unknown focusChange=" + focusChange);
        }
        if (desiredVolume != -1) {
            // replace any pending volume message
            dabHandler.removeMessages(34);
            Message msg = dabHandler.obtainMessage(34);
            msg.arg1 = desiredVolume;
            // For example, LOSS_TRANSIENT_CAN_DUCK with muteDuringNotifications true sends arg1
            // 203 with delay 0.
            dabHandler.sendMessageDelayed(msg, delayMillis);
        }
    }
}
