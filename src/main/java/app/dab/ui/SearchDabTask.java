/*
 * Runnable for PlayerActivity: action 0 moves to the next station, 1 moves to the previous one,
 * and any other value waits for the DAB service's handler and then sends it message 2. The wait
 * blocks with sleeps, so that path belongs off the main thread.
 */
package app.dab.ui;

import android.os.Message;

import com.privilia.garberel.activity.PlayerActivity;
import com.privilia.garberel.service.DabService;

import util.AppLog;

public final class SearchDabTask implements Runnable {
    public final PlayerActivity activity;
    public final int action;

    public SearchDabTask(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                activity.nextStation();
                return;
            }
            case 1: {
                activity.previousStation();
                return;
            }
            default: {
                boolean failed = true;
                AppLog.debug("PlayerActivity/SearchDabHandler: searching...");
                PlayerActivity activity = this.activity;
                int i = 0;
                while (true) {
                    // Up to 10 attempts, 100 ms apart, so about one second at most; the loop ends
                    // as soon as a handler is set.
                    if (activity.dabHandler != null || i >= 10) {
                        break;
                    }
                    i++;
                    DabService dabService = activity.dabService;
                    if (dabService != null) {
                        activity.dabHandler = dabService.getDabHandler();
                        AppLog.debug("PlayerActivity/SearchDabHandler: handler=" + this.activity.dabHandler);
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Success means an early exit or a handler found on the last try, e.g. a handler
                // on attempt 3 leaves i at 3; only 10 tries with no handler fail.
                if (i < 10 || activity.dabHandler != null) {
                    failed = false;
                }
                if (failed) {
                    AppLog.warn("PlayerActivity/SearchDabHandler: failed");
                    return;
                }
                Message msg = activity.dabHandler.obtainMessage();
                msg.what = 2;
                activity.dabHandler.sendMessage(msg);
                AppLog.debug("PlayerActivity/SearchDabHandler: done");
                return;
            }
        }
    }
}
