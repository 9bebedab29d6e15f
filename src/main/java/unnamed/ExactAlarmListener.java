package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import tw.tormenex.signageprobe.MainActivity;

/** Opens the exact-alarm permission screen (API 31+), or says why it can't. */
public final class ExactAlarmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ExactAlarmListener(MainActivity a) {
        activity = a;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        try {
            if (Build.VERSION.SDK_INT < 31) throw new UnsupportedOperationException("API " + Build.VERSION.SDK_INT);
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            activity.guide("無法開啟精確鬧鐘設定／无法打开精确闹钟设置：" + e);
        }
    }
}
