/*
 * Represents a session environment event. It adds the user type, an optional configuration object,
 * a connectivity flag and whatever NetworkReporter.report writes for a null thread. Because of its
 * type, BaseEvent omits the "av" and "ch" fields for it.
 */
package analytics.event;

import android.content.Context;

import app.receiver.EventOptions;

import app.common.AppUtil;
import app.common.NetworkReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话环境信息事件类。
 */
public class SessionEnvEvent extends BaseEvent {

    private NetworkReporter extraEnv;
    /**
     * A separate field from BaseEvent's private options object; it holds the JSON written under
     * "cfg".
     */
    private JSONObject config = null;

    /**
     * 会话历程事件类构造函数
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param config       全局配置信息
     * @param option       事件选项
     */
    public SessionEnvEvent(Context context, int sessionIndex, JSONObject config, EventOptions option) {
        super(context, sessionIndex, option);
        
        extraEnv = new NetworkReporter(context);
        
        this.config = config;
    }

    @Override
    public EventType getType() {
        return EventType.SESSION_ENV;
    }

    @Override
    public boolean populate(JSONObject root) throws JSONException {

        // fillCommon has already written "ut" from the same userInfo, so this puts the same value
        // again.
        if(userInfo != null) root.put("ut", userInfo.getUserType());
        
        if(config != null) root.put("cfg", config);
        
        // "ncts" is written only as 1 when connected; when offline the key is absent rather than
        // 0.
        if( AppUtil.isNetworkConnected(context) )
            root.put("ncts", 1);

        
        // Called last, so values report adds can overwrite any key set above.
        extraEnv.report(root, null);

        return true;
    }
}
