package app.session;

/**
 * The signed-in account as the server reported it at login (LoginHandler), read across the
 * program through GameEngine.settings.
 */
public class Session {
    public boolean loggedIn = false;
    public boolean active = false;
    public int userId = 0;
    public int cuid = 0;
    public int appId = 0;
    public int deviceId = 0;
    public int debugMode = 0;
    public int activeContactId = 0;
    public int vipLevel = 0;
    public int leaderLevel = 0;
    public int status = 0;
    public boolean hasRights = false;
    public boolean anchorChecked = false;
    public boolean showVipMenu = false;
    public String trial = null;
    public String account = "";
    public String userName = "";

    public int getId() {
        return userId;
    }

    public boolean isOnline() {
        return loggedIn;
    }

    public boolean isReady() {
        return loggedIn;
    }

    public boolean isNotifyEnabled() {
        return loggedIn;
    }

    public boolean isAllowed() {
        return hasRights;
    }

    /** Whether the status bits from the login answer include the given ones. */
    public boolean isEnabled(int flag) {
        return (status & flag) != 0;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setAnchorChecked(boolean checked) {
        this.anchorChecked = checked;
    }
}
