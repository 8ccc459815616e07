/*
 * Represents a network monitoring event that reports the operator under "op", the carrier name
 * under "cn" and an optional sub provider under "sp". The carrier name is read from
 * NetworkInfoProvider for each event. The operator is looked up once into a static field. The sub
 * provider is set only through setSubProvider before serialization.
 */
package analytics.event;

import android.content.Context;

import app.receiver.EventOptions;
import app.receiver.NetworkInfoProvider;

import app.common.AppUtil;
import app.common.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络监测事件类。
 */
public class NetworkMonitorEvent extends BaseEvent {

    /**
     * Shared by all instances. If AppUtil.getOperator returns null, the next constructor tries
     * again.
     */
    private static String operator;
    private String carrierName = null;
    private String subProvider = null;


    /**
     * 网络监测事件类构造函数
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param option       事件选项
     */
    public NetworkMonitorEvent(Context context, int sessionIndex, EventOptions option) {
        super(context, sessionIndex, option);

        carrierName = NetworkInfoProvider.getInstance(context).getCarrierName();
        
        if( NetworkMonitorEvent.operator == null )
            NetworkMonitorEvent.operator = AppUtil.getOperator(context);
    }

    @Override
    public EventType getType() {
        return EventType.NETWORK_MONITOR;
    }

    @Override
    public boolean populate(JSONObject root) throws JSONException {
        JsonUtil.putString(root, "op", NetworkMonitorEvent.operator);
        JsonUtil.putString(root, "cn", carrierName);
        // With org.json, putting a null value removes the key, so "sp" is absent unless
        // setSubProvider was called with a non-null value.
        root.put("sp", subProvider);
        return true;
    }

    /**
     * 设置ISP提供商的结果
     *
     * @param provider ISP提供商
     */
    public void setSubProvider(String provider) {
        subProvider = provider;
    }

}
