/*
 * Runs one of two jobs chosen by mode. Mode 0 decodes two bundled clips through
 * ProbeHelper.testDecoder, saves a pass, warn or fail row and posts MainTask step 10 back to the
 * activity's handler. Any other mode hands the string in arg to ProbeWebView.finish on whichever
 * thread runs this task.
 */
package unnamed;

import tw.tormenex.signageprobe.MainActivity;

public final class MediaCheckTask implements Runnable {
    public final int mode;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                SurfaceWaiter waiter = (SurfaceWaiter) this.arg;
                StringBuilder report = new StringBuilder(ProbeHelper.prefs.getString("codecs", ""));
                String[] files = {"h264.mp4", "h265.mp4"};
                boolean h264Failed = false;
                int failures = 0;
                for (int i = 0; i < 2; i++) {
                    String file = files[i];
                    try {
                        report.append("\n");
                        report.append(ProbeHelper.testDecoder(file, waiter));
                    } catch (InterruptedException e) {
                        // An interrupt restores the thread's flag and leaves without saving a row
                        // or posting the next step.
                        Thread.currentThread().interrupt();
                        return;
                    } catch (Exception e) {
                        failures++;
                        // H.264 is required; other codecs only downgrade the result
                        if (file.equals("h264.mp4")) {
                            h264Failed = true;
                        }
                        report.append("\n");
                        report.append(e.getMessage());
                    }
                }
                // Only an H.264 failure gives fail; e.g. H.265 failing alone leaves failures=1 and
                // h264Failed false, so the row is warn.
                ProbeChecks.saveRow(5, h264Failed ? "fail" : failures == 0 ? "pass" : "warn", report.toString());
                activity.handler.post(new MainTask(activity, 10));
                return;
            }
            default:
                ((ProbeWebView) target).finish((String) this.arg, null);
                return;
        }
    }

    public MediaCheckTask(Object target, Object arg, int mode) {
        this.mode = mode;
        this.target = target;
        this.arg = arg;
    }

    public final Object target;
    public final Object arg;
}
