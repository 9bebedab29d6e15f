package unnamed;

import tw.tormenex.signageprobe.TestActivity;

public final class PlaybackTimeoutTask implements Runnable {
    public final TestActivity activity;
    public final int token;
    public final String file;
    public final int index;

    public PlaybackTimeoutTask(TestActivity a, int token, String file, int index) {
        activity = a;
        this.token = token;
        this.file = file;
        this.index = index;
    }

    @Override
    public final void run() {
        // Acts only while the activity lives and its generation still equals the token captured at
        // scheduling. Other timeouts do nothing.
        if (!activity.destroyed && activity.generation == token) {
            TestActivity.reportPlaybackError("playback timeout " + file);
            // The h264 clip (index 0) is followed by the h265 clip, and that one by the web page.
            if (index == 0) activity.playVideo(1);
            else activity.startBurnIn();
        }
    }
}
