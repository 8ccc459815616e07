// Stand-in for Google Play services' client settings (the name the in-tree sign-in copies use):
// the account the client acts for.
package app.common;

public final class ClientSettings {
    private final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
