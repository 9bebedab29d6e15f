/*
 * Builds newline-separated key=value lines from SettingReader calls. A reader that throws sets
 * failed, and its line gets an error text with the exception class and message in place of a
 * value. addReading returns this so calls can chain.
 */
package unnamed;

public final class Report {
    public final StringBuilder sb = new StringBuilder();
    public boolean failed;

    public final Report addReading(String key, SettingReader reader) {
        String value;
        try {
            value = reader.read();
        } catch (Exception e) {
            failed = true;
            value = "\u8b80\u4e0d\u5230\uff0f\u8bfb\u4e0d\u5230\uff08" + e.getClass().getSimpleName() + ": " + e.getMessage() + "\uff09";
        }
        if (sb.length() > 0) {
            sb.append('\n');
        }
        sb.append(key).append("=").append(value);
        return this;
    }

    @Override
    public final String toString() {
        return sb.toString();
    }
}
