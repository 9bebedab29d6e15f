/*
 * Runs one background job chosen by taskId. 0 brings up the main UI, 1 stops burn-in, 2 ticks
 * burn-in and hands task 3 to the upload executor, 3 runs the heartbeat and poll, 4 plays a stereo
 * test tone, and any other id flushes the upload queue. Failures in 0 and 2 are stored in
 * preferences as ui_error and service_error.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import tw.tormenex.signageprobe.MainActivity;
import tw.tormenex.signageprobe.MonitorService;
import tw.tormenex.signageprobe.ProbeApp;
import tw.tormenex.signageprobe.TestActivity;

public final class ProbeTask implements Runnable {
    public final int taskId;

    public ProbeTask(int taskId) {
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:
                // The pending UI is handled in place only when the main activity exists, no test
                // screen is open and the app is in the foreground. Otherwise MainActivity is
                // started from the test screen, or from the app context when there is none.
                if (MainActivity.instance != null && TestActivity.instance == null && ProbeApp.foreground) {
                    MainActivity.instance.handlePendingUi();
                } else {
                    try {
                        Context ui = TestActivity.instance;
                        if (ui == null) {
                            ui = ProbeHelper.appContext;
                        }
                        ui.startActivity(new Intent(ui, MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } catch (Exception e) {
                        ProbeHelper.prefs.edit().putString("ui_error", e.toString()).apply();
                    }
                }
                return;
            case 1:
                ProbeChecks.stopBurnIn("local");
                return;
            case 2:
                try {
                    // Task 3 is queued only if tickBurnIn does not throw.
                    ProbeChecks.tickBurnIn();
                    UploadQueue.executor.execute(new ProbeTask(3));
                } catch (Throwable e) {
                    ProbeHelper.prefs.edit().putString("service_error", e.toString()).apply();
                }
                return;
            case 3:
                MonitorService.runHeartbeatAndPoll();
                return;
            case 4:
                // Only id 4 breaks out to the tone code below.
                break;
            default:
                UploadQueue.flushQueue();
                return;
        }
        AudioTrack track = null;
        try {
            // Two seconds at 44100 Hz give n = 88200 frames, stored as 176400 interleaved shorts.
            int sr = 44100, dur = 2;
            int n = sr * dur;
            short[] pcm = new short[n * 2]; // interleaved stereo
            for (int i = 0; i < n; i++) {
                // first half left(440Hz), second half right(880Hz)
                double f = (i < n / 2) ? 440.0 : 880.0;
                // t restarts at 0 for the right half, so each tone starts at zero phase.
                int t = i % (n / 2);
                double v = Math.sin(2.0 * Math.PI * f * t / sr);
                short s = (short) (v * 12000.0);
                if (i < n / 2) {
                    pcm[i * 2] = s;
                    pcm[i * 2 + 1] = 0;
                } else {
                    pcm[i * 2] = 0;
                    pcm[i * 2 + 1] = s;
                }
            }
            // The buffer size is given in bytes, two per short. The 2200 ms sleep lets the 2000 ms
            // clip finish before finally stops and releases the track.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2,
                    AudioTrack.MODE_STATIC);
            track.write(pcm, 0, pcm.length);
            track.play();
            Thread.sleep(2200);
        } catch (Exception ignored) {} finally {
            if (track != null) {
                track.stop();
                track.release();
            }
        }
    }
}
