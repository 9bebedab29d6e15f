package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws one stroke per pointer id and shows the current and maximum simultaneous touch counts.
 * paths and paint must be assigned before the first draw or touch.
 */
public final class MultiTouchView extends View {
    public int maxPointers;
    public HashMap<Integer, Path> paths;
    public Paint paint;
    public int pointerCount;

    public MultiTouchView(Context context) {
        super(context);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6.0f);
        for (Map.Entry<Integer, Path> e : paths.entrySet()) {
            // Assign a deterministic HSV color to each pointer.
            float[] hsv = {(e.getKey() * 65) % 360, 1.0f, 0.8f};
            paint.setColor(Color.HSVToColor(hsv));
            canvas.drawPath(e.getValue(), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(34);
        canvas.drawText("\u540c\u6642\u9ede\u6578\uff0f\u540c\u65f6\u70b9\u6570\uff1a" + pointerCount + " max=" + maxPointers, 16, 50, paint);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        pointerCount = e.getPointerCount();
        // The maximum is taken before the lift adjustment below, so the pointer being lifted still
        // counts.
        maxPointers = Math.max(maxPointers, pointerCount);
        // Add coordinates for each active pointer. This supports the multi-touch test.
        for (int i = 0; i < e.getPointerCount(); i++) {
            int id = e.getPointerId(i);
            // Paths persist across gestures. A pointer that goes down starts a new stroke in its
            // id's path, so a reused id is not joined to its old stroke.
            Path p = paths.get(id);
            if (p == null) {
                p = new Path();
                paths.put(id, p);
                p.moveTo(e.getX(i), e.getY(i));
            } else if (e.getActionMasked() == MotionEvent.ACTION_DOWN || (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && i == e.getActionIndex())) {
                p.moveTo(e.getX(i), e.getY(i));
            } else {
                p.lineTo(e.getX(i), e.getY(i));
            }
        }
        // The event count still includes the lifting pointer, so it is corrected here.
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) pointerCount = 0;
        else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_UP) pointerCount--;
        invalidate();
        return true;
    }
}
