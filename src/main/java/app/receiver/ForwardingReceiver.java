package app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ForwardingReceiver extends BroadcastReceiver {

    final NetworkInfoProvider provider;

    ForwardingReceiver(NetworkInfoProvider networkinfoprovider) {
        super();
        provider = networkinfoprovider;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (provider.connectionListener != null)
            provider.connectionListener.onConnectionEvent(new ConnectionEvent(this));
    }
}
