package unnamed;

import android.media.MediaPlayer;

import tw.tormenex.signageprobe.TestActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final TestActivity activity;
    public final int index;

    public PlaybackCompletionListener(TestActivity a, int i) {
        activity = a;
        index = i;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        TestActivity a = activity;
        // Forwards completion of item index to the activity as action 0, run on the activity's
        // handler.
        a.handler.post(new ActivityDelayedAction(a, index, 0));
    }
}
