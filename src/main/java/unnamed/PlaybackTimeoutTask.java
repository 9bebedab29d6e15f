package unnamed;

import tw.tormenex.signageprobe.TestActivity;

public final class PlaybackTimeoutTask implements Runnable {
    public final TestActivity activity;
    public final int token;
    public final String url;
    public final int retryMode;

    public PlaybackTimeoutTask(TestActivity a, int token, String url, int retryMode) {
        activity = a;
        this.token = token;
        this.url = url;
        this.retryMode = retryMode;
    }

    @Override
    public final void run() {
        // Acts only while the activity lives and its generation still equals the token captured at
        // scheduling. Other timeouts do nothing.
        if (!activity.destroyed && activity.generation == token) {
            TestActivity.reportPlaybackError("playback timeout " + url);
            // retryMode 0 retries playback; any other value switches to burn-in.
            if (retryMode == 0) activity.playVideo(1);
            else activity.startBurnIn();
        }
    }
}
