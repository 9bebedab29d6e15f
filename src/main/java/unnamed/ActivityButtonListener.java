package unnamed;

import android.view.View;

import tw.tormenex.signageprobe.TestActivity;

/** 0 is the back button, which closes the test screen; 1 plays the audio test's tone again. */
public final class ActivityButtonListener implements View.OnClickListener {
    public final TestActivity activity;
    public final int id;

    public ActivityButtonListener(TestActivity a, int id) {
        activity = a;
        this.id = id;
    }

    @Override
    public final void onClick(View v) {
        if (id == 0) activity.finish();
        else activity.executor.execute(new ProbeTask(4));
    }
}
