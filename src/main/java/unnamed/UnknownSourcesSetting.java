/*
 * Reads the secure install_non_market_apps setting, stores it in out[0] for the caller and returns
 * it as text; a missing setting throws before out changes.
 */
package unnamed;

import android.content.Context;
import android.provider.Settings;

public final class UnknownSourcesSetting implements SettingReader {
    public final int[] out; public final Context context;
    public UnknownSourcesSetting(int[] out, Context context) {this.out = out; this.context = context;}
    @Override public String read() throws Settings.SettingNotFoundException { out[0] = Settings.Secure.getInt(context.getContentResolver(),
            Settings.Secure.INSTALL_NON_MARKET_APPS); return String.valueOf(out[0]); }
}
