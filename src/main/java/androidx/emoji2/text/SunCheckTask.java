package androidx.emoji2.text;

import app.dab2.SunLocationListener;
import app.dab2.SunriseSunsetController;

/**
 * A job for the sunrise/sunset controller's executor. kind 10 (target: the
 * SunriseSunsetController, from PlayerActivity when tracking starts) and kind 11 (target: the
 * SunLocationListener, after the first location fix) both run the controller's
 * checkAndScheduleNext, which works out the next sunrise/sunset and schedules the following check.
 */
public final class SunCheckTask implements Runnable {
    /** 10: target is the controller; 11: target is its location listener. */
    public final int kind;
    public final Object target;

    public SunCheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 11:
                ((SunLocationListener) target).owner.checkAndScheduleNext();
                return;
            default:
                ((SunriseSunsetController) target).checkAndScheduleNext();
        }
    }
}
