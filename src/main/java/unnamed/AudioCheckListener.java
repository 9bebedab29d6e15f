package unnamed;

import android.view.View;
import android.widget.TextView;

import tw.tormenex.signageprobe.TestActivity;

/** The audio test's confirmation buttons: row 8 passes or fails with the button's text. */
public final class AudioCheckListener implements View.OnClickListener {
    public final TestActivity activity;
    public final boolean ok;

    public AudioCheckListener(TestActivity a, boolean ok) {
        activity = a;
        this.ok = ok;
    }

    @Override
    public final void onClick(View v) {
        ProbeChecks.saveRow(8, ok ? "pass" : "fail", ((TextView) v).getText().toString());
        activity.finish();
    }
}
