/*
 * Models the content of a custom event: an id, an optional label array and optional properties.
 * Equality and hashing are both derived from toString. Two payloads therefore match exactly when
 * their id, items and properties render to the same text.
 */
package analytics.event;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 类说明：事件内容模型
 */
public class EventPayload {


    public String eventId;
    public JSONArray items;
    public JSONObject properties;

    /**
     * 默认构造函数
     */
    public EventPayload() {
        properties = null;
    }

    /**
     * EventPayload 的一般构造函数
     *
     * @param eventId    事件 ID
     * @param eventLabel 事件的标签
     * @param properties 事件的自定义键值对
     */
    public EventPayload(String eventId, String[] eventLabel, Properties properties) {
        this.eventId = eventId;
        // Given Properties, they are copied into a JSONObject and items stays null. With both
        // arguments null, properties ends up as an empty JSONObject.
        this.properties = properties != null ? new JSONObject(properties) : new JSONObject();

        // Labels are used only when no properties are supplied. Properties is then cleared and the
        // labels are appended to items in order.
        if (properties == null && eventLabel != null) {
            this.properties = null;

            items = new JSONArray();

            for (String x : eventLabel)
                items.put(x);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (this == obj)
            return true;

        if (obj instanceof EventPayload) {
            EventPayload other = (EventPayload) obj;

            // Comparing rendered strings keeps equals consistent with hashCode below, which hashes
            // the same string.
            if (this.toString().equals(other.toString()))
                return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // 16 << 1 is an initial capacity of 32 characters. For example, id "buy" with items ["a"]
        // renders as buy,["a"]. A null id renders as "null," followed by whichever of items or
        // properties is set.
        StringBuilder sb = new StringBuilder(16 << 1);
        sb.append(this.eventId);
        sb.append(",");
        if (items != null)
            sb.append(items.toString());

        if (properties != null)
            sb.append(properties.toString());

        return sb.toString();
    }
}
