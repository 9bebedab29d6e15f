package unnamed;

import tw.tormenex.signageprobe.TestActivity;

/**
 * Runs when a burn-in video completes (action 0) or fails (action 1): the h264 clip (index 0)
 * is followed by the h265 clip, and that one by the web page again.
 */
public final class ActivityDelayedAction implements Runnable {
    public final TestActivity activity;
    public final int index;
    public final int action;

    public ActivityDelayedAction(TestActivity a, int index, int action) {
        activity = a;
        this.index = index;
        this.action = action;
    }

    @Override
    public final void run() {
        if (activity.destroyed) return;
        if (index == 0) activity.playVideo(1);
        else activity.startBurnIn();
    }
}
