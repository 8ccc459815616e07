/*
 * Represents a user-defined event whose EventPayload carries an event id plus either a label array
 * or key/value properties. Callers fill the payload through getPayload before serialization.
 * populate writes the id and an optional positive duration. It then writes the labels under "ar"
 * when present, otherwise the properties merged with those PropertiesLoader returns for the id,
 * under "kv".
 */
package analytics.event;

import android.content.Context;

import app.receiver.EventOptions;
import app.receiver.PropertiesLoader;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类说明：用户自定义事件类。
 */
public class CustomEvent extends BaseEvent {

    /**
     * -1 marks "unset"; populate writes "du" only for values above zero.
     */
    private long duration = -1;
    protected EventPayload payload = new EventPayload();

    /**
     * 自定义事件的构造函数
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param eventId      事件ID
     * @param option       事件选项
     */
    public CustomEvent(Context context, int sessionIndex, String eventId, EventOptions option) {
        super(context, sessionIndex, option);
        payload.eventId = eventId;
    }

    /**
     * When the payload has no properties or an empty object, the loaded Properties replace it
     * outright. Otherwise each loaded entry is put in, overwriting a key of the same name. A
     * JSONException on one entry is printed and that entry skipped. Nothing is merged when the
     * event id is null or nothing is loaded.
     */
    private void mergeProperties() {
        if (payload.eventId == null) return;

        Properties pr = PropertiesLoader.load(payload.eventId);

        if (pr != null && pr.size() > 0) {
            if (payload.properties == null || payload.properties.length() == 0)
                payload.properties = new JSONObject(pr);
            else {
                for (Map.Entry<Object, Object> p : pr.entrySet()) {
                    try {
                        payload.properties.put(p.getKey().toString(), p.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public EventType getType() {
        return EventType.CUSTOM;
    }

    @Override
    public boolean populate(final JSONObject root) throws JSONException {

        root.put("ei", payload.eventId);
        if (this.duration > 0)
            root.put("du", this.duration);

        // Labels take priority: when items is set, properties are neither merged nor written.
        if (payload.items != null)
            root.put("ar", payload.items);
        else {
            mergeProperties();
            // The merge runs on every populate call, so serializing the same event twice
            // re-applies the loaded properties to the same object.
            root.put("kv", payload.properties);
        }

        return true;
    }

    public EventPayload getPayload() {
        return this.payload;
    }

}
