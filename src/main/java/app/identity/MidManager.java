/*
 * Keeps one device identifier record in several backing stores. Reads take the first store, in a
 * fixed priority order, that yields a valid mid. Writes merge the new mid into that record and
 * push it to every store. One process-wide instance owns the store map, which is filled once in
 * the constructor and never changed.
 */
package app.identity;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MidManager {
    private Map<Integer, MidStore> stores = null;
    private int version = 0;
    private Context appContext = null;
    private static MidManager instance;

    /**
     * Store keys 1, 2 and 4 are the ones loadMid asks for, in that order.
     */
    private MidManager(Context context) {
        appContext = context.getApplicationContext();
        stores = new HashMap<Integer, MidStore>(3);
        stores.put(1, new SettingsMidStore(context));
        stores.put(2, new FileMidStore(context));
        stores.put(4, new SharedPrefsMidStore(context));
    }

    /**
     * Only the context from the first call is used; later calls ignore their argument and return
     * the same instance.
     */
    public synchronized static MidManager getInstance(Context context) {
        if (instance == null) {
            instance = new MidManager(context);
        }
        return instance;
    }

    /**
     * Keys without a store are skipped. If no store yields a valid mid, a fresh record with its
     * default mid is returned, so the result is never null.
     */
    private MidRecord readFirstValid(List<Integer> order) {
        if (order.size() >= 0) {
            for (Integer key : order) {
                MidRecord mid = null;
                MidStore store = stores.get(key);
                if (store != null) {
                    mid = store.load();
                    if (mid != null && StringUtil.isValid(mid.mid)) {
                        return mid;
                    }
                }
            }
        }
        return new MidRecord();
    }

    /**
     * Existing device and Android IDs are kept and filled in only when blank, so only mid and
     * timestamp always change; each store decides in save whether it can write.
     */
    public final void saveMid(String midData) {
        MidRecord midRecord = loadMid();
        midRecord.mid = midData;
        if (!StringUtil.isNotBlank(midRecord.deviceId)) {
            midRecord.deviceId = StringUtil.getDeviceId(appContext);
        }

        if (!StringUtil.isNotBlank(midRecord.androidId)) {
            midRecord.androidId = StringUtil.getAndroidId(appContext);
        }

        midRecord.timestamp = System.currentTimeMillis();
        for (Map.Entry<Integer, MidStore> entry : stores.entrySet()) {
            MidStore store = entry.getValue();
            store.save(midRecord);
        }
    }

    public final MidRecord loadMid() {
        List<Integer> order = new ArrayList<Integer>(Arrays.asList(1, 2, 4));
        return readFirstValid(order);
    }
}
