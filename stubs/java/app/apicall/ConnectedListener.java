// Stand-in for Google Play services' connection callback (the name the in-tree sign-in copies use).
package app.apicall;

import android.os.Bundle;

public interface ConnectedListener {
    void onConnected(Bundle connectionHint);
}
