// Stand-in for Google Play services' API client connection callbacks (the names the in-tree
// sign-in copies use).
package app.api;

import android.os.Bundle;

public interface ApiConnection {
    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    interface ConnectionFailedListener {
        void onConnectionFailed(int errorCode);
    }
}
