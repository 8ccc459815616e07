/*
 * Represents a network detection event built with session index 0 and a static options object.
 * That object's app key replaces the DeviceInfo key in the common "ky" field. populate still
 * writes the DeviceInfo key under "actky", so both keys appear in the output.
 */
package analytics.event;

import android.content.Context;

import app.receiver.DeviceInfo;
import app.receiver.EventOptions;

import app.common.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络检测事件类。
 */
public class NetworkDetectorEvent extends BaseEvent {
    
    /**
     * One instance is shared by every NetworkDetectorEvent, so changing it affects all events
     * built afterwards.
     */
    public static final EventOptions defaultOptions;
    static
    {
        defaultOptions = new EventOptions();
        defaultOptions.setAppKey("YOUR_APP_KEY");
    }

    /**
     * 网络检测事件类构造函数
     *
     * @param context      上下文句柄
     *
     */
    public NetworkDetectorEvent(Context context) {
        super(context, 0, defaultOptions);
    }

    @Override
    public EventType getType() {
        return EventType.NETWORK_DETECTOR;
    }

    @Override
    public boolean populate(JSONObject root) throws JSONException {

        JsonUtil.putString(root, "actky", DeviceInfo.getAppKey(context));
        return true;
    }
}
