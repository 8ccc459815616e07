package app.receiver;

import android.content.Context;

import app.identity.MidManager;

/**
 * The ids that every analytics event carries. App key, channel and client user id are what the
 * app sets here; the device id is the stored MID.
 */
public class DeviceInfo {
    static String appKey;
    static String channel;
    static String clientUserId;

    public static void set(String key, String channelName, String userId) {
        appKey = key;
        channel = channelName;
        clientUserId = userId;
    }

    public static String getAppKey(Context context) {
        return appKey;
    }

    public static String getChannel(Context context) {
        return channel;
    }

    public static String getClientUserId(Context context) {
        return clientUserId;
    }

    public static String getDeviceId(Context context) {
        return MidManager.getInstance(context).loadMid().getMid();
    }
}
