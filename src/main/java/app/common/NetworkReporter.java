package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the device's network state to an event ("nt": the active network's type name, "ncts": 1
 * when connected) and, for a failure, the failing thread's name ("thn").
 */
public class NetworkReporter {
    private final Context context;

    public NetworkReporter(Context context) {
        this.context = context;
    }

    public void report(JSONObject root, Thread thread) throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null) {
            JsonUtil.putString(root, "nt", info.getTypeName());
            if (info.isConnected()) {
                root.put("ncts", 1);
            }
        }
        if (thread != null) {
            JsonUtil.putString(root, "thn", thread.getName());
        }
    }
}
