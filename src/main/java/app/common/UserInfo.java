package app.common;

/**
 * The analytics user: an id, the app version first seen, and 0 for a new user, 1 for a returning
 * one.
 */
public class UserInfo {
    private final int userId;
    private final String machineCode;
    private final int userType;

    public UserInfo(int userId, String machineCode, int userType) {
        this.userId = userId;
        this.machineCode = machineCode;
        this.userType = userType;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getMachineCode() {
        return this.machineCode;
    }

    public int getUserType() {
        return this.userType;
    }
}
