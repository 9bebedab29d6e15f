package unnamed;

import tw.tormenex.signageprobe.TestActivity;

/**
 * 0: the burn-in page finished, the h264 clip plays. 2: a video failed to start, back to the
 * page. 3: ProbeWebView's 18 s timeout, which writes row 4 and goes on.
 */
public final class ActivityRunnable implements Runnable {
    public final Object target;
    public final int id;

    public ActivityRunnable(Object target, int id) {
        this.target = target;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0:
                ((TestActivity) target).playVideo(0);
                return;
            case 2:
                ((TestActivity) target).startBurnIn();
                return;
            default:
                ((ProbeWebView) target).finish(null, "網頁實測逾時 18 秒／网页实测超时 18 秒");
        }
    }
}
