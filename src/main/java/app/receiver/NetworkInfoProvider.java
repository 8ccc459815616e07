package app.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

/**
 * The phone network the device is on; connectionListener is told when the connection changes.
 */
public class NetworkInfoProvider {
    private static NetworkInfoProvider instance;
    private final Context context;
    public volatile ConnectionListener connectionListener;

    private NetworkInfoProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context.registerReceiver(new ForwardingReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static synchronized NetworkInfoProvider getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkInfoProvider(context);
        }
        return instance;
    }

    /** The carrier's name, or null without a phone network. */
    public String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }
}
