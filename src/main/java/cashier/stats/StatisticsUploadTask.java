/*
 * Background upload job started by StatisticsLogger: it first retries a record left in preferences
 * by an earlier failed upload, then sends its own payload. The preference key holds at most one
 * pending record, so a failed send overwrites whatever was stored there.
 */
package cashier.stats;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cashier.pref.PrefStore;
import cashier.record.StatRecordStore;

import java.io.IOException;

final class StatisticsUploadTask implements Runnable {
    final Context context;
    final String payload;

    StatisticsUploadTask(Context context, String payload) {
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        StatRecordStore statRecordStore = new StatRecordStore();
        try {
            // resend a record that an earlier upload could not deliver
            String s = PrefStore.getString(context, "alipay_cashier_statistic_record", null);
            // The stored record is removed only when send returns a non-null result; any exception
            // leaves it in place for a later run.
            if (!TextUtils.isEmpty(s) && statRecordStore.send(context, s) != null) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.remove("alipay_cashier_statistic_record").commit();
            }
        } catch (Throwable ignored) {
        }
        try {
            // An empty payload, as built when no error was logged, sends nothing.
            if (!TextUtils.isEmpty(payload)) {
                statRecordStore.send(context, payload);
            }
        } catch (IOException e) {
            // keep the record for the next upload
            PrefStore.putString(context, "alipay_cashier_statistic_record", payload);
        } catch (Throwable ignored) {
        }
    }
}
