package unnamed;

import android.media.MediaPlayer;

import tw.tormenex.signageprobe.TestActivity;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final TestActivity activity;
    public final String file;
    public final int index;

    public VideoErrorListener(TestActivity a, String file, int i) {
        activity = a;
        this.file = file;
        index = i;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs the file with the what/extra codes, then schedules action 1 for this index one
        // second later.
        TestActivity.reportPlaybackError("video " + file + " error=" + what + "/" + extra);
        activity.handler.postDelayed(new ActivityDelayedAction(activity, index, 1), 1000);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }
}
