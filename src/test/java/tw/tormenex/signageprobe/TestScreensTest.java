/*
 * Opens the main screen's test screens by clicking buttons found by their labels, builds each
 * TestActivity from the intent the click recorded, and checks the pattern, touch, audio and
 * burn-in screens. Setup launches MainActivity, finishes its checks and clears recorded activity
 * starts, so open() sees only the intent from its own click. Host.idle moves the clock forward to
 * fire timers, and results are read back from ProbeChecks rows and ProbeHelper prefs.
 */
package tw.tormenex.signageprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import unnamed.MultiTouchView;
import unnamed.PatternView;
import unnamed.ProbeChecks;
import unnamed.ProbeHelper;
import unnamed.ProbeTask;

/** The test screens that the main screen's buttons open, and burn-in. */
@RunWith(RobolectricTestRunner.class)
public class TestScreensTest {
    Host host;
    MainActivity main;

    @Before
    public void start() throws Exception {
        host = new Host();
        main = Host.launch();
        Host.finishChecks(main);
        // Without this, an activity started during launch would be returned in place of the
        // clicked one.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    TestActivity open(String button) {
        Host.button(main, button).performClick();
        return Robolectric.buildActivity(TestActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static <T extends View> T find(TestActivity t, Class<T> type) {
        // Returns the first view of that type that Host.views yields, or null.
        for (View v : Host.views(t.container)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    @Test
    public void screenTestAdvancesOnTapKeysAndTimerAndCloses() {
        TestActivity t = open("螢幕純色測試");
        PatternView p = find(t, PatternView.class);
        // A tap, Enter and D-pad right each advance the pattern by one (0 to 3), and 10 s of idle
        // advances it once more (4).
        p.performClick();
        assertEquals(1, p.pattern);
        p.requestFocus();
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, p.pattern);
        Host.idle(10000);
        assertEquals(4, p.pattern);
        // Four more taps go 4 to 8, which wraps to 0, so there are eight patterns.
        for (int i = 0; i < 4; i++) p.performClick();
        assertEquals(0, p.pattern);
        // A long press finishes the screen.
        p.performLongClick();
        assertTrue(t.isFinishing());
    }

    /**
     * Pointer i gets id i at (10 + 100i + shift, 20 + shift); for example, two pointers with shift
     * 30 sit at (40,50) and (140,50).
     */
    static MotionEvent touch(int action, int pointers, float shift) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 100 * i + shift;
            coords[i].y = 20 + shift;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void touchTestDrawsAStrokePerPointerAndCounts() {
        MultiTouchView v = find(open("觸控測試"), MultiTouchView.class);
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 0));
        // The action carries pointer index 1 in its index bits, so the second finger goes down.
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, 30));
        assertEquals(2, v.pointerCount);
        // Each pointer gets its own path, so two fingers give two strokes.
        assertEquals(2, v.paths.size());
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 30));
        assertEquals(1, v.pointerCount);
        v.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 30));
        assertEquals(0, v.pointerCount);
        // maxPointers keeps the peak of 2 after all fingers lift.
        assertEquals(2, v.maxPointers);
    }

    @Test
    public void audioTestConfirmationsSetRow8AndClose() {
        TestActivity t = open("左／右聲道測試");
        Host.button(t, "播放").performClick();
        // Confirming normal sets row 8 to pass and closes the screen.
        Host.button(t, "人工確認：左右聲道正常").performClick();
        assertEquals("pass", ProbeChecks.loadRows().optJSONObject(8).optString("status"));
        assertTrue(t.isFinishing());
        t = open("左／右聲道測試");
        // The no-sound confirmation fails row 8 and puts that label in its value.
        Host.button(t, "人工確認：沒有聲音").performClick();
        assertEquals("fail", ProbeChecks.loadRows().optJSONObject(8).optString("status"));
        assertTrue(ProbeChecks.loadRows().optJSONObject(8).optString("value").contains("沒有聲音"));
        t = open("左／右聲道測試");
        // Going back closes the screen and leaves row 8 as it was.
        Host.button(t, "返回總表").performClick();
        assertTrue(t.isFinishing());
        assertEquals("fail", ProbeChecks.loadRows().optJSONObject(8).optString("status"));
    }

    static String video(TestActivity t) {
        ShadowVideoView v = shadowOf(t.videoView);
        // The file name after the last '/' of the VideoView's URI.
        return v.getVideoURIString().substring(v.getVideoURIString().lastIndexOf('/') + 1);
    }

    @Test
    public void burnInCyclesPageAndVideosSamplesAndStops() throws Exception {
        TestActivity t = open("開始 8 小時燒機");
        assertEquals("burnin", t.mode);
        long left = ProbeHelper.prefs.getLong("burn_end", 0) - System.currentTimeMillis();
        // burn_end is 8 h (28,800,000 ms) ahead; the 100 s lower margin allows for time spent in
        // setup.
        assertTrue(left > 28_700_000L && left <= 28_800_000L);
        assertNotNull(t.burnInPlayer);
        Host.idle(18000);
        assertEquals("h264.mp4", video(t));
        shadowOf(t.videoView).getOnCompletionListener().onCompletion(null);
        Host.idle(0);
        // A completion moves playback from h264.mp4 to h265.mp4.
        assertEquals("h265.mp4", video(t));
        // After a playback error the video view is gone within 1 s while the burn-in player stays.
        shadowOf(t.videoView).getOnErrorListener().onError(null, 1, 0);
        Host.idle(1000);
        assertNull(t.videoView);
        assertNotNull(t.burnInPlayer);
        Host.idle(18000);
        // Playback comes back with h264.mp4 after 18 s, and 15 s later it has moved on to h265.mp4
        // with no completion event.
        assertEquals("h264.mp4", video(t));
        Host.idle(15000);
        assertEquals("h265.mp4", video(t));

        // A probe run during burn-in appends a sample line, and at least two burnin messages reach
        // the host.
        new ProbeTask(2).run();
        assertTrue(ProbeHelper.readFile("burnin.jsonl", "").contains("\"state\":\"sample\""));
        Host.drain();
        assertTrue(host.sent("burnin").size() >= 2);

        // Stopping from the main screen clears burn_end to 0 and reports local status; the next
        // completion then finishes the screen.
        Host.button(main, "停止燒機").performClick();
        assertEquals(0, ProbeHelper.prefs.getLong("burn_end", -1));
        assertTrue(ProbeChecks.getBurnInStatus().contains("local"));
        shadowOf(t.videoView).getOnCompletionListener().onCompletion(null);
        Host.idle(0);
        assertTrue(t.isFinishing());
    }
}
