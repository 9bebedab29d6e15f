/*
 * Tracks a SurfaceView's surface through the holder callbacks and lets another thread block until
 * it is usable. The surface counts as ready only after surfaceChanged reports a nonzero width and
 * height, and destruction clears it. Each callback calls notifyAll on the monitor that
 * awaitSurface waits on.
 */
package unnamed;

import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

public final class SurfaceWaiter implements SurfaceHolder.Callback {
    public boolean surfaceReady;
    public Surface surface;

    /** Waits up to five seconds for a valid surface with a non-empty size. */
    public final synchronized Surface awaitSurface() throws InterruptedException, SurfaceTimeoutException {
        long deadline = SystemClock.elapsedRealtime() + 5000L;
        while ((!surfaceReady || surface == null || !surface.isValid())) {
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0L) throw new SurfaceTimeoutException();
            // Waiting at most 100 ms at a time rechecks isValid even when no callback arrives, and
            // the 5000 ms deadline throws SurfaceTimeoutException.
            wait(Math.min(remaining, 100L));
        }
        return surface;
    }

    @Override
    public final synchronized void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        surfaceReady = false;
        notifyAll();
    }

    @Override
    public final synchronized void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        surfaceReady = false;
        notifyAll();
    }

    @Override
    public final synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surface = holder.getSurface();
        surfaceReady = width > 0 && height > 0;
        notifyAll();
    }
}
