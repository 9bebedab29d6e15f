/*
 * Handles the save button of the monitor settings dialog: it checks the typed endpoint, stores the
 * endpoint and the command key in the shared preferences, and shows a guide message for success or
 * for rejection.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import tw.tormenex.signageprobe.MainActivity;

public final class EndpointSaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText endpointField;
    public final EditText keyField;

    public EndpointSaveListener(MainActivity a, EditText e, EditText k) {
        activity = a;
        endpointField = e;
        keyField = k;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        String url = endpointField.getText().toString().trim();
        try {
            // An empty endpoint skips the check and is stored as empty. A non-empty one is run
            // through the open_url command parser, and if that throws, the catch shows the
            // rejection message and nothing is saved.
            if (!url.isEmpty()) {
                ProbeChecks.parseCommand("open_url " + url);
            }
            // commit writes synchronously, and only after validation passed. The trimmed command
            // key is saved with it.
            ProbeHelper.prefs.edit().putString("endpoint", url).putString("cmd_key", keyField.getText().toString().trim()).commit();
            activity.guide("\u5df2\u5132\u5b58\uff1b\u65b0\u4e8b\u4ef6\u4f7f\u7528\u6b64\u7db2\u5740\uff0f\u5df2\u4fdd\u5b58\uff0c\u65b0\u4e8b\u4ef6\u4f7f\u7528\u6b64\u7f51\u5740");
        } catch (Exception e) {
            activity.guide("\u53ea\u63a5\u53d7 http(s) \u7db2\u5740\uff0f\u53ea\u63a5\u53d7 http(s) \u7f51\u5740");
        }
    }
}
