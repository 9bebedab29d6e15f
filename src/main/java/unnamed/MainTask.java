/*
 * Runs one of the main screen's actions, chosen by id, against the MainActivity it holds. Ids 7 to
 * 10 form the check pipeline. 7 runs all checks and then posts 8 to the handler. 8 shows display
 * info and builds a ProbeWebView, handing it a MainTask with id 9. 9 swaps in a SurfaceView and
 * submits a media check to the pool. 10 closes the run, queues the report and resumes a deferred
 * reload or burn-in. The activity's running, burnPending and reloadPending flags carry state
 * between these steps.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

import tw.tormenex.signageprobe.MainActivity;

public final class MainTask implements Runnable {
    public final int id;
    public final MainActivity activity;

    public MainTask(MainActivity a, int id) {
        activity = a;
        this.id = id;
    }

    @Override
    public final void run() {
        switch (id) {
            // Ids 0 and 1 open the touch and audio test screens with an empty argument.
            case 0:
                activity.open("touch", "");
                return;
            case 1:
                activity.open("audio", "");
                return;
            case 2:
                // Row 11 records the lock task mode as pending: the state code on API 23 and
                // later, otherwise the boolean. Any exception is stored as a warn with its text.
                try {
                    activity.startLockTask();
                    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
                    ProbeChecks.saveRow(11, "pending", "startLockTask \u5df2\u547c\u53eb\uff1b\u6a21\u5f0f=" + (Build.VERSION.SDK_INT >= 23 ? am.getLockTaskModeState() : am.isInLockTaskMode()) + "\uff1b\u8acb\u4eba\u5de5\u78ba\u8a8d\u9000\u51fa\u65b9\u5f0f\uff0f\u8bf7\u4eba\u5de5\u786e\u8ba4\u9000\u51fa\u65b9\u5f0f");
                    return;
                } catch (Exception e) {
                    ProbeChecks.saveRow(11, "warn", e.toString());
                    return;
                }
            case 3:
                // Leaving lock task mode is best effort: an exception is dropped and nothing is
                // recorded.
                try {
                    activity.stopLockTask();
                    return;
                } catch (Exception ignored) {
                }
                return;
            case 4:
                // Burn-in is recorded first. While checks run, opening its screen is deferred
                // through burnPending, which case 10 consumes.
                ProbeChecks.startBurnIn(8.0);
                if (activity.running) activity.burnPending = true;
                else activity.open("burnin", "");
                return;
            case 5:
                activity.startChecks();
                return;
            case 6:
                activity.save();
                return;
            case 7:
                // If runAllChecks throws, each listed row still marked running is set to warn with
                // the exception, so those rows do not stay running. Rows not in the list are left
                // untouched.
                try {
                    ProbeChecks.runAllChecks();
                } catch (Exception e) {
                    int[] pending = {0, 1, 2, 3, 7, 8, 9, 10, 12};
                    for (int r : pending) {
                        JSONObject o = ProbeChecks.loadRows().optJSONObject(r);
                        if (o != null && "running".equals(o.optString("status")))
                            ProbeChecks.saveRow(r, "warn", "\u8b80\u4e0d\u5230\uff0f\u8bfb\u4e0d\u5230\uff08" + e + "\uff09");
                    }
                }
                // Task 8 is posted whatever the outcome, so the pipeline carries on after a failed
                // check run.
                activity.handler.post(new MainTask(activity, 8));
                return;
            case 8:
                // When dead is set, steps 8, 9 and 10 skip all of their work, so no views are
                // built or torn down.
                if (!activity.dead) {
                    try {
                        activity.showDisplayInfo();
                    } catch (Exception e) {
                        ProbeChecks.saveRow(6, "warn", "\u87a2\u5e55\u8cc7\u8a0a\u8b80\u4e0d\u5230\uff0f\u5c4f\u5e55\u4fe1\u606f\u8bfb\u4e0d\u5230\uff08" + e + "\uff09");
                        ProbeChecks.saveRow(11, "warn", "kiosk \u8cc7\u8a0a\u8b80\u4e0d\u5230\uff0f\u4fe1\u606f\u8bfb\u4e0d\u5230\uff08" + e + "\uff09");
                    }
                    // The probe is kept in webProbe so that step 9 can destroy it.
                    activity.webProbe = new ProbeWebView(activity, activity.bin, new MainTask(activity, 9));
                }
                return;
            case 9:
                if (!activity.dead) {
                    // The web view is destroyed before the surface test, so bin holds
                    // only the SurfaceView.
                    if (activity.webProbe != null) {
                        activity.webProbe.destroy();
                        activity.webProbe = null;
                    }
                    activity.bin.removeAllViews();
                    // The SurfaceWaiter is registered before the view is attached, so it cannot
                    // miss surfaceCreated. The media check then blocks on that same waiter for the
                    // surface.
                    activity.surface = new SurfaceView(activity);
                    SurfaceWaiter waiter = new SurfaceWaiter();
                    activity.surface.getHolder().addCallback(waiter);
                    // The surface test area is full width and 240 pixels high.
                    activity.bin.addView(activity.surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 240));
                    activity.pool.submit(new MediaCheckTask(activity, waiter, 0));
                }
                return;
            case 10:
                if (!activity.dead) {
                    // Validation and the reset of strictCheck happen under the ProbeChecks class
                    // lock, so other code that locks on it sees both changes or neither.
                    synchronized (ProbeChecks.class) {
                        ProbeChecks.validateRows(false);
                        ProbeChecks.strictCheck = false;
                    }
                    // running is cleared before any restart below. A reload wins over burn-in, and
                    // burnPending stays set, so burn-in opens after the reload finishes.
                    activity.running = false;
                    activity.bin.removeAllViews();
                    // Every finished run queues its report before the results are refreshed.
                    UploadQueue.enqueue(ProbeChecks.buildReport());
                    activity.refreshResults();
                    if (activity.reloadPending) {
                        activity.reloadPending = false;
                        activity.startChecks();
                    } else if (activity.burnPending) {
                        activity.burnPending = false;
                        activity.open("burnin", "");
                    }
                }
                return;
            case 11:
                // Toggles the HomeAlias component. An enabled alias is disabled, and any other
                // state, default included, becomes enabled. DONT_KILL_APP keeps the process alive.
                ComponentName cn = new ComponentName(activity, activity.getPackageName() + ".HomeAlias");
                int cur = activity.getPackageManager().getComponentEnabledSetting(cn);
                boolean enabled = cur == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
                activity.getPackageManager().setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                ProbeChecks.checkBootAutoStart();
                // Only when enabling does it open the system home settings. If that activity
                // cannot start, a plain home intent is sent instead.
                if (!enabled) {
                    try {
                        activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
                    } catch (Exception e) {
                        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
                    }
                }
                activity.refreshResults();
                break;
            case 12:
                // With no run active, a report is queued at once if the stored rows pass
                // validateRows under the current strictCheck. An IllegalStateException instead
                // falls through to start a fresh run.
                if (!activity.running) {
                    boolean valid = true;
                    try {
                        ProbeChecks.validateRows(ProbeChecks.strictCheck);
                    } catch (IllegalStateException ignored) {
                        // validation failed: run the checks, the report follows when they finish
                        valid = false;
                    }
                    if (valid) {
                        UploadQueue.enqueue(ProbeChecks.buildReport());
                        return;
                    }
                }
                // During an active run nothing new starts, and step 10 queues the report when the
                // run ends. The guide message is shown on both fall-through paths.
                if (!activity.running) activity.startChecks();
                activity.guide("\u6aa2\u6e2c\u5b8c\u6210\u5f8c\u6703\u81ea\u52d5\u56de\u5831\uff0f\u68c0\u6d4b\u5b8c\u6210\u540e\u81ea\u52a8\u4e0a\u62a5");
                return;
            case 13:
                // Builds the settings dialog from the stored endpoint and cmd_key, both defaulting
                // to empty. Only the positive button saves, through EndpointSaveListener, and
                // cancel discards the edits.
                LinearLayout box = new LinearLayout(activity);
                box.setOrientation(LinearLayout.VERTICAL);
                box.addView(activity.label("ntfy topic\uff1aexample-sig-test\n\u81ea\u8a02\u56de\u5831\u7db2\u5740\uff08\u9078\u586b\uff09\uff0f\u81ea\u5b9a\u4e49\u4e0a\u62a5\u7f51\u5740\uff08\u53ef\u9009\uff09", 18));
                EditText endpoint = new EditText(activity);
                endpoint.setSingleLine(true);
                endpoint.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
                endpoint.setText(ProbeHelper.prefs.getString("endpoint", ""));
                box.addView(endpoint);
                // The key that remote commands must be signed with (MonitorService).
                EditText key = new EditText(activity);
                key.setSingleLine(true);
                key.setHint("\u6307\u4ee4\u91d1\u9470\uff0f\u6307\u4ee4\u5bc6\u94a5");
                // The password input type masks the key as it is typed.
                key.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                key.setText(ProbeHelper.prefs.getString("cmd_key", ""));
                box.addView(key);
                new AlertDialog.Builder(activity)
                        .setTitle("\u76e3\u6e2c\u8a2d\u5b9a\uff0f\u76d1\u6d4b\u8bbe\u7f6e")
                        .setView(box)
                        .setPositiveButton("\u5132\u5b58\uff0f\u4fdd\u5b58", new EndpointSaveListener(activity, endpoint, key))
                        .setNeutralButton("\u7cbe\u78ba\u9b27\u9418\u6b0a\u9650\uff0f\u7cbe\u786e\u95f9\u949f\u6743\u9650", new ExactAlarmListener(activity))
                        .setNegativeButton("\u53d6\u6d88", null)
                        .show();
                return;
            // Any id not handled above, including negatives and 14 and up, opens the screen test.
            default:
                activity.open("screen", "");
                return;
        }
    }
}
