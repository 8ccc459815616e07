/*
 * Holds a mid with device and Android identifiers and a timestamp, and converts them to and from
 * the JSON text that MidStore encodes and stores.
 */
package app.identity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class MidRecord {
    String deviceId = null;
    String androidId = null;
    /**
     * Kept when parsed JSON has no non-null mid, and used by MidManager when no store yields a
     * valid one.
     */
    String mid = "0";
    long timestamp = 0;

    /**
     * Never returns null: blank text or a JSONException yields the defaults, and any fields
     * assigned before the exception keep their parsed values.
     */
    static MidRecord fromJson(String jsonString) {
        MidRecord result = new MidRecord();
        if (StringUtil.isNotBlank(jsonString)) {
            try {
                JSONObject json = new JSONObject(jsonString);
                if (!json.isNull("")) {
                    result.deviceId = json.getString("");
                }
                if (!json.isNull("")) {
                    result.androidId = json.getString("");
                }
                if (!json.isNull("mid")) {
                    result.mid = json.getString("mid");
                }
                if (!json.isNull("")) {
                    result.timestamp = json.getLong("");
                }
            } catch (JSONException e) {
                Log.w("MID", e);
            }
        }
        return result;
    }

    public final String getMid() {
        return mid;
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            StringUtil.putString(json, "", this.deviceId);
            StringUtil.putString(json, "", this.androidId);
            StringUtil.putString(json, "mid", this.mid);
            json.put("", this.timestamp);
        } catch (JSONException e) {
            Log.w("MID", e);
        }
        return json;
    }

    /**
     * The JSON text returned here is the serialized form that MidStore.save encodes.
     */
    @Override
    public final String toString() {
        return this.toJson().toString();
    }
}
