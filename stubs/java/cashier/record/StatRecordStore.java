// Stand-in for the Alipay SDK's statistics uploader: there is no Alipay server here, so every
// upload fails and the caller keeps its record.
package cashier.record;

import android.content.Context;

import java.io.IOException;

public class StatRecordStore {
    /** Uploads a statistics record: the reply, or an IOException when it can't be sent. */
    public Object send(Context context, String record) throws IOException {
        throw new IOException("statistics server not available");
    }
}
