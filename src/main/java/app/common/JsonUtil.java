package app.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers of the analytics events.
 */
public class JsonUtil {
    /** Puts the value only when it is not empty. */
    public static void putString(JSONObject root, String key, String value) throws JSONException {
        if (value != null && value.length() > 0) {
            root.put(key, value);
        }
    }
}
