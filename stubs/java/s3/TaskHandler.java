// Stand-in for Google Play services' internal main-thread Handler that the Tasks API posts
// listener calls through: a plain android.os.Handler on the given Looper.
package s3;

import android.os.Handler;
import android.os.Looper;

public class TaskHandler extends Handler {
    public TaskHandler(Looper looper) {
        super(looper);
    }
}
