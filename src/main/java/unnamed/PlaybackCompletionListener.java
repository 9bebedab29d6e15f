/*
 * When a clip finishes, posts action 0 for this clip's index to the activity handler, so the
 * follow-up runs on the handler's thread rather than inside the MediaPlayer callback.
 */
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
        activity.handler.post(new ActivityDelayedAction(activity, index, 0));
    }
}
