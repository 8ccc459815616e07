package app.receiver;

/**
 * Per-event settings that replace the defaults of the app key, channel and version.
 */
public class EventOptions {
    private String appKey;
    private String channel;
    private String machineCode;
    private boolean important;

    public String getAppKey() {
        return this.appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getChannel() {
        return this.channel;
    }

    public String getMachineCode() {
        return this.machineCode;
    }

    public boolean isImportant() {
        return this.important;
    }
}
