/*
 * Supplies one setting value to Report and may throw SettingNotFoundException.
 */
package unnamed;

import android.provider.Settings;

public interface SettingReader {
    String read() throws Settings.SettingNotFoundException;
}
