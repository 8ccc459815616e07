/*
 * Template for one backing location. save serializes a record with toString, encodes it and writes
 * it, and load reads, decodes and parses it; both skip the store when isAvailable is false.
 */
package app.identity;

import android.content.Context;

public abstract class MidStore {
    protected Context context;

    protected MidStore(Context context) {
        this.context = context;
    }

    protected abstract void writeToStore(String midData);

    public final void save(MidRecord mid) {
        if (mid == null) {
            return;
        }
        String data = mid.toString();
        if (isAvailable()) {
            String encodedData = StringUtil.encode(data);
            writeToStore(encodedData);
        }
    }

    protected abstract boolean isAvailable();

    protected abstract String readFromStore();

    /**
     * Returns null when the store is unavailable or decoding gives null; otherwise fromJson
     * supplies a record, possibly holding only defaults.
     */
    public final MidRecord load() {
        String midData = null;
        if (isAvailable()) {
            midData = StringUtil.decode(readFromStore());
        }
        MidRecord mid = null;
        if (midData != null) {
            mid = MidRecord.fromJson(midData);
        }
        return mid;
    }
}
