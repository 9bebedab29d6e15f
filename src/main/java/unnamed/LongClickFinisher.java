/*
 * Finishes the PatternView's activity on a long press, and returns true so the press counts as
 * consumed.
 */
package unnamed;

import android.view.View;

public final class LongClickFinisher implements View.OnLongClickListener {
    public final PatternView view;

    public LongClickFinisher(PatternView v) {
        view = v;
    }

    @Override
    public final boolean onLongClick(View v) {
        view.activity.finish();
        return true;
    }
}
