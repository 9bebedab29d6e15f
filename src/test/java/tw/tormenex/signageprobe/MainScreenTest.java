package tw.tormenex.signageprobe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ProbeChecks;
import unnamed.ProbeHelper;

/** The main screen's jobs, from the launcher start and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    Host host;
    MainActivity a;

    @Before
    public void start() throws Exception {
        host = new Host();
        a = Host.launch();
        shadowOf(a).clearNextStartedActivities();
    }

    @After
    public void stop() throws Exception {
        host.close();
    }

    static JSONObject row(int i) {
        return ProbeChecks.loadRows().optJSONObject(i);
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    int reports() throws Exception {
        Set<Long> seqs = new HashSet<>();
        for (JSONObject o : host.sent("report")) seqs.add(o.getLong("seq"));
        return seqs.size();
    }

    @Test
    public void startFillsEveryRowAndQueuesTheReport() throws Exception {
        assertTrue(a.summary.getText().toString().contains("檢測中"));
        Host.finishChecks(a);
        ProbeChecks.validateRows(false);
        assertEquals(26, a.res.getChildCount());
        assertTrue(row(4).optString("value").contains("18"));
        assertTrue(row(5).optString("value").contains("h264.mp4"));
        assertTrue(row(9).optString("value").contains(host.url("/v1/health") + " OK"));
        assertEquals("總結：" + ProbeChecks.getSummary(), a.summary.getText().toString());
        String dev = ProbeHelper.prefs.getString("dev", "");
        assertTrue(a.footer.getText().toString().contains("ID " + dev));
        assertEquals(1, reports());
        assertEquals(dev, host.sent("report").get(0).getString("dev"));
    }

    @Test
    public void recheckRunsAgainAndDuringARunOnlyAsksForOneMore() throws Exception {
        Host.finishChecks(a);
        Host.button(a, "重新檢測").performClick();
        assertTrue(a.running);
        Host.button(a, "重新檢測").performClick();
        assertTrue(a.reloadPending);
        Host.finishChecks(a);
        assertEquals(3, reports());
    }

    @Test
    public void screenPinningStartsAndStops() {
        Host.button(a, "螢幕固定測試").performClick();
        assertTrue(shadowOf(a).isLockTask());
        assertEquals("pending", row(11).optString("status"));
        assertTrue(row(11).optString("value").startsWith("startLockTask"));
        Host.button(a, "結束螢幕固定").performClick();
        assertFalse(shadowOf(a).isLockTask());
    }

    @Test
    public void homeLauncherToggles() {
        ComponentName alias = new ComponentName(a, a.getPackageName() + ".HomeAlias");
        PackageManager pm = a.getPackageManager();
        Host.button(a, "設為桌面啟動器測試").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));
        assertEquals(Settings.ACTION_HOME_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(row(3).optString("value").contains("HomeAlias"));
        Host.button(a, "設為桌面啟動器測試").performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void saveIsRefusedUntilTheRowsAreFinishedThenWritesTheReport() throws Exception {
        Host.button(a, "儲存報告").performClick();
        assertTrue(message().startsWith("自動檢測完成後才能儲存報告"));
        Host.finishChecks(a);
        // A new process starts strict: finished rows still make a report.
        ProbeChecks.strictCheck = true;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), file);
        Host.button(a, "儲存報告").performClick();
        assertTrue(message().startsWith("/sdcard/Download/demoshop_signage_report_"));
        String report = file.toString("UTF-8");
        assertTrue(report.startsWith("示範商店廣告機適配報告"));
        assertTrue(report.contains(ProbeChecks.checkTitles[12]));
    }

    @Test
    public void reportNowRunsChecksFirstOrQueuesTheReport() throws Exception {
        Host.button(a, "立即回報").performClick();
        assertTrue(message().startsWith("\u6aa2\u6e2c\u5b8c\u6210\u5f8c\u6703\u81ea\u52d5\u56de\u5831"));
        Host.finishChecks(a);
        assertEquals(1, reports());
        Host.button(a, "立即回報").performClick();
        Host.drain();
        assertEquals(2, reports());
    }

    String settings(String endpoint, int which) {
        Host.button(a, "監測設定").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (View v : Host.views(d.getWindow().getDecorView())) {
            if (v instanceof EditText) ((EditText) v).setText((((EditText) v).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0 ? "box-key" : endpoint);
        }
        d.getButton(which).performClick();
        Host.idle(0);
        return message();
    }

    @Test
    public void monitorSettingsSaveClearOrRefuseTheEndpoint() {
        assertTrue(settings("  https://example.com/hook ", DialogInterface.BUTTON_POSITIVE).startsWith("\u5df2\u5132\u5b58"));
        assertEquals("https://example.com/hook", ProbeHelper.prefs.getString("endpoint", ""));
        assertEquals("box-key", ProbeHelper.prefs.getString("cmd_key", ""));
        assertTrue(settings("ftp://example.com/hook", DialogInterface.BUTTON_POSITIVE).startsWith("\u53ea\u63a5\u53d7 http(s)"));
        assertEquals("https://example.com/hook", ProbeHelper.prefs.getString("endpoint", ""));
        settings("", DialogInterface.BUTTON_POSITIVE);
        assertEquals("", ProbeHelper.prefs.getString("endpoint", "x"));
        settings("", DialogInterface.BUTTON_NEUTRAL);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, i.getAction());
        assertEquals("package:" + a.getPackageName(), i.getDataString());
    }
}
