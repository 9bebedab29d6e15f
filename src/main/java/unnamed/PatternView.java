/*
 * Draws one of eight full-screen test patterns: five solid colours, eight colour bars, a
 * sixteen-step grey ramp and a 64-pixel checkerboard. A click, or the centre, enter or right key,
 * advances pattern modulo 8, and a long press finishes the activity.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import tw.tormenex.signageprobe.TestActivity;

public final class PatternView extends View {
    public final TestActivity activity;
    public final Paint paint = new Paint();
    public int pattern = 0;

    public PatternView(TestActivity a) {
        super(a);
        activity = a;
        // Focusable, so D-pad keys reach onKeyDown.
        setFocusable(true);
        setOnClickListener(new ClickDispatcher(this, 1));
        setOnLongClickListener(new LongClickFinisher(this));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int[] solids = {Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE};
        // Patterns 0 to 4 index solids directly, 5 and 6 are handled below, and 7 falls through to
        // the checkerboard.
        if (pattern < 5) { canvas.drawColor(solids[pattern]); return; }
        if (pattern == 5) {
            int[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
                    Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
            for (int i = 0; i < 8; i++) {
                paint.setColor(bars[i]);
                // Float division spreads the rounding across the bars, so the last bar ends
                // exactly at w even when w is not a multiple of 8.
                canvas.drawRect(i * w / 8f, 0, (i + 1) * w / 8f, h, paint);
            }
            return;
        }
        if (pattern == 6) {
            for (int i = 0; i < 16; i++) {
                // Steps of 17 run the grey from 0 to 255, since 15 * 17 = 255.
                int g = i * 17;
                paint.setColor(Color.rgb(g, g, g));
                canvas.drawRect(i * w / 16f, 0, (i + 1) * w / 16f, h, paint);
            }
            return;
        }
        int size = 64;
        for (int y = 0; y < h; y += size) for (int x = 0; x < w; x += size) {
            // Squares alternate by the parity of column plus row. Edge squares may run past the
            // view and are clipped.
            paint.setColor(((x / size + y / size) % 2 == 0) ? Color.WHITE : Color.BLACK);
            canvas.drawRect(x, y, x + size, y + size, paint);
        }
    }

    @Override
    public final boolean onKeyDown(int key, KeyEvent ev) {
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER ||
                key == KeyEvent.KEYCODE_DPAD_RIGHT) {
            pattern = (pattern + 1) % 8;
            invalidate();
            return true;
        }
        return super.onKeyDown(key, ev);
    }
}
