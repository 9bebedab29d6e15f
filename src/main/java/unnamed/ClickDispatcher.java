/*
 * Routes a view click by id: id 0 runs the target as a Runnable, and any other id treats the
 * target as a PatternView and moves it on one pattern, wrapping from 7 back to 0.
 */
package unnamed;

import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int id;
    public final Object target;

    public ClickDispatcher(Object target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (id) {
            case 0: {
                ((Runnable) target).run();
                break;
            }
            default:
                PatternView pv = (PatternView) target;
                pv.pattern = (pv.pattern + 1) % 8;
                pv.invalidate();
                break;
        }
    }
}
