/*
 * Builds the common header shared by every analytics event and serializes it to JSON. The
 * constructor records context-derived values at creation time: app key, channel, version name,
 * client user id, user info, sequence index and device id. Any non-empty EventOptions values
 * override the app key, channel and machine code. fillCommon writes these header fields into a
 * JSONObject and then calls the subclass's populate to add type-specific fields; toJsonString runs
 * that on a fresh object and returns its text. The static deviceId is shared by all events and is
 * looked up only while it is empty.
 */
package analytics.event;

import android.content.Context;

import app.identity.StringUtil;
import app.receiver.DeviceInfo;
import app.receiver.EventOptions;
import app.receiver.UserInfoRegistry;

import app.common.AppUtil;
import app.common.JsonUtil;
import app.common.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEvent {

    /**
     * Static, so the DeviceInfo lookup in the constructor runs only until a value is stored; every
     * later event of any subtype reuses it.
     */
    protected static String deviceId;

    protected Context context;

    protected long timestamp;

    protected int index;
    protected int sessionIndex;
    protected UserInfo userInfo = null;
    protected String appKey = null;
    protected String clientUserId = null;
    protected String channel = null;
    protected String machineCode = null;
    
    protected boolean important = false;
    
    private EventOptions config = null;

    /**
     * 构造基类
     *
     * @param context      上下文句柄
     * @param sessionIndex 会话序号
     * @param option       事件选项
     */
    BaseEvent(Context context, int sessionIndex, EventOptions option) {
        this.context = context;
        // Stored in whole seconds since the epoch, not milliseconds, and written as "ts".
        this.timestamp = System.currentTimeMillis() / 1000;
        this.sessionIndex = sessionIndex;
        this.channel = DeviceInfo.getChannel(context);
        this.machineCode = AppUtil.getVersionName(context);
        
        // Starts as the DeviceInfo key; it is replaced only when the options carry a key that
        // AppUtil.isValid accepts.
        appKey = DeviceInfo.getAppKey(context);
        
        if (option != null) {
            this.config = option;
            if (AppUtil.isValid(option.getAppKey()))
                appKey = option.getAppKey();
            if (AppUtil.isValid(option.getChannel()))
                this.channel = option.getChannel();
            
            if (AppUtil.isValid(option.getMachineCode()))
                this.machineCode = option.getMachineCode();
            // When options are given, their important flag always wins, including false; without
            // options the field keeps false.
            this.important = option.isImportant();
        }
        clientUserId = DeviceInfo.getClientUserId(context);
        userInfo = UserInfoRegistry.getInstance(context).getUserInfo(context);
        // Network detector events take a fixed negative index, the negated type code, instead of
        // calling AppUtil.getIndex. Every other type calls getIndex once per construction.
        this.index = getType() != EventType.NETWORK_DETECTOR ? AppUtil.getIndex(context) : -EventType.NETWORK_DETECTOR.getCode();
        if (!StringUtil.isNotEmpty(deviceId)) {
            deviceId = DeviceInfo.getDeviceId(context);
            // An invalid id is replaced by "0", which is non-empty, so the device id is not
            // fetched again for later events.
            if (AppUtil.isValid(deviceId) == false) deviceId = "0";
        }
    }


    /**
     * 从子类获取事件类型
     *
     * @return 事件类型
     */
    public abstract EventType getType();

    /**
     * 子类重载此方法以填充事件内容
     *
     * @param root Json 根键值对对象
     * @return 成功/失败
     * @throws JSONException JSON 异常
     */
    public abstract boolean populate(JSONObject root) throws JSONException;

    /**
     * 填充公共属性，其他属性由子类重载 populate 完成
     *
     * @param root Json 根键值对对象
     * @return 成功/失败
     */
    public boolean fillCommon(JSONObject root) {
        // Any Throwable here, including one thrown by a subclass's populate, is caught and turned
        // into false. By then the root may already hold some of the fields.
        try {

            JsonUtil.putString(root, "ky", appKey);
            root.put("et", getType().getCode());
            if (userInfo != null) {

                root.put("ui", userInfo.getUserId());
                JsonUtil.putString(root, "mc", userInfo.getMachineCode());
                
                int userType = userInfo.getUserType();
                
                root.put("ut", userType);
                
                // "ia" is added only when the user type is 0 and the install flag is 1; in every
                // other case the key is absent.
                if( userType == 0 && AppUtil.getInstallFlag(context) == 1 )
                    root.put("ia", 1);
            }

            JsonUtil.putString(root, "cui", clientUserId);
            // Session environment events leave out "av" and "ch"; every other type writes both.
            if (getType() != EventType.SESSION_ENV) {
                JsonUtil.putString(root, "av", machineCode);
                JsonUtil.putString(root, "ch", channel);
            }
            if(important)
                root.put("impt", 1);
            JsonUtil.putString(root, "mid", deviceId);
            root.put("idx", index);
            root.put("si", sessionIndex);
            root.put("ts", this.timestamp);
            root.put("dts", AppUtil.getDeviceTime(context, false));

            // The common fields are always written before the subclass fields, so a subclass can
            // overwrite a header key, as SessionEnvEvent does with "ut".
            return populate(root);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 获取事件发生时间戳
     *
     * @return 时间戳
     */
    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * 获取当前事件的设置信息
     *
     * @return EventOption 对象
     */
    public EventOptions getConfig() {
        return config;
    }
    
    /*
     * 获取事件发生时的上下文
     */
    public Context getContext() { return context; }
    
    /**
     * 是否是重要事件
     * @return T/F
     */
    public boolean isImportant() { return important; }
    

    
    /**
     * 基类的 Json 字符串化函数
     *
     * @return Json 字符串
     */
    public String toJsonString() {
        try {
            JSONObject root = new JSONObject();

            // The boolean from fillCommon is ignored, so a failed fill still returns whatever
            // fields were written before the failure.
            fillCommon(root);

            return root.toString();
        } catch (Throwable t) {
            return "";
        }
    }


}
