// Stand-in for Google Play services' client settings (the name the in-tree signin copies use).
package internal;

public final class ClientSettings {
    private final String accountName;

    public ClientSettings(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }
}
