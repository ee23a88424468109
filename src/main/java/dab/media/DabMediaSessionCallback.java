/*
 * Maps media session controls to messages on the service's playerActivityHandler: next 103,
 * previous 104, play/pause toggle 105, play 106 and pause 107. Key-down media button intents go to
 * the same methods the session calls directly, so both paths send the same message. Each send
 * first removes any pending message with the same code, so at most one of each stays queued. The
 * handler is read fresh on each call, and when it is null the action is only logged.
 */
package dab.media;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.privilia.garberel.service.DabService;

import util.AppLog;

public final class DabMediaSessionCallback extends MediaSessionCompat.Callback {
    /**
     * This is a strong reference held for the callback's lifetime; only the service's
     * playerActivityHandler is read.
     */
    public final DabService service;

    public DabMediaSessionCallback(DabService service) {
        super();
        this.service = service;
    }

    @Override
    public final boolean onMediaButtonEvent(Intent mediaButtonEvent) {
        // Any other intent, a null intent or an unlisted key code goes to super.onMediaButtonEvent.
        if (mediaButtonEvent != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
            KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events are handled here. The matching key-up events fall through to
            // super, along with the cases the comment above lists.
            if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                AppLog.debug("MediaSessionCallback/onMediaButtonEvent: " + keyEvent.toString());
                int keyCode = keyEvent.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                    onSkipToNext();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
                    onSkipToPrevious();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                    onPause();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                    onPlay();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    // The toggle is sent straight to the handler instead of going through onPlay
                    // or onPause, so this class never decides whether play or pause applies.
                    Handler handler = service.playerActivityHandler;
                    if (handler != null) {
                        // 105 toggles play/pause
                        handler.removeMessages(105);
                        handler.sendMessage(handler.obtainMessage(105));
                    }

                    // Returns true even without a handler, so super.onMediaButtonEvent never sees this key.
                    return true;
                }
            }
        }
        return super.onMediaButtonEvent(mediaButtonEvent);
    }

    @Override
    public final void onPause() {
        AppLog.debug("MediaSessionCallback/onPause");
        // The field is copied to a local so the null check and the send use the same handler, even
        // if the service field is set to null in the meantime.
        Handler handler = service.playerActivityHandler;
        if (handler != null) {
            // Removing before sending keeps repeated pause presses from piling up 107 messages.
            handler.removeMessages(107);
            handler.sendMessage(handler.obtainMessage(107));
        } else {
            AppLog.debug("MediaSessionCallback/onPause: no handler to handle PAUSE");
        }
    }

    @Override
    public final void onPlay() {
        AppLog.debug("MediaSessionCallback/onPlay");
        Handler handler = service.playerActivityHandler;
        if (handler != null) {
            // This follows the same replace-then-send pattern as onPause, for code 106.
            handler.removeMessages(106);
            handler.sendMessage(handler.obtainMessage(106));
        } else {
            AppLog.debug("MediaSessionCallback/onPlay: no handler to handle PLAY");
        }
    }

    @Override
    public final void onSkipToNext() {
        AppLog.debug("MediaSessionCallback/onSkipToNext");
        Handler handler = service.playerActivityHandler;
        if (handler != null) {
            // Repeated next presses collapse to one pending 103.
            handler.removeMessages(103);
            handler.sendMessage(handler.obtainMessage(103));
        } else {
            AppLog.debug("MediaSessionCallback/onSkipToNext: no handler to handle NEXT");
        }
    }

    @Override
    public final void onSkipToPrevious() {
        AppLog.debug("MediaSessionCallback/onSkipToPrevious");
        Handler handler = service.playerActivityHandler;
        if (handler != null) {
            // Repeated previous presses collapse to one pending 104.
            handler.removeMessages(104);
            handler.sendMessage(handler.obtainMessage(104));
        } else {
            AppLog.debug("MediaSessionCallback/onSkipToPrevious: no handler to handle PREV");
        }
    }
}
