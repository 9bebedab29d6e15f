/*
 * Cycles a PatternView through its eight patterns, one step per run, redrawing it each time.
 */
package unnamed;

import tw.tormenex.signageprobe.TestActivity;

public final class AnimationTicker implements Runnable {
    public final TestActivity activity;
    public final PatternView view;

    public AnimationTicker(TestActivity a, PatternView v) {
        activity = a;
        view = v;
    }

    @Override
    public final void run() {
        view.pattern = (view.pattern + 1) % 8;
        view.invalidate();
        // Reposting itself keeps the cycle going every ten seconds, so a single post starts an
        // endless cycle.
        activity.handler.postDelayed(this, 10000);
    }
}
