package app.dab.ui;

/**
 * Posted by {@link PlayerOverlayController#scheduleHide()}: kind 0 hides the bars once the
 * auto-hide delay has passed without a touch.
 */
public final class OverlayTask implements Runnable {
    public final PlayerOverlayController controller;
    public final int kind;

    public OverlayTask(PlayerOverlayController controller, int kind) {
        this.controller = controller;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                controller.animateBars(true);
                return;
            default:
                return;
        }
    }
}
