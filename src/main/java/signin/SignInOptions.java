/*
 * Holds the option values for the public sign-in API, with defaultOptions as the shared instance
 * whose flags are all false and whose strings and timestamps are null.
 */
package signin;

import api.Api;
import internal.Objects;

public final class SignInOptions implements Api.ApiOptions {
    public static final SignInOptions defaultOptions = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    private final boolean offlineAccess;
    private final boolean idTokenRequested;
    private final String accountName;
    private final boolean forceCodeForRefreshToken;
    private final boolean serverAuth;
    private final String serverClientId;
    private final String hostedDomain;
    private final Long minTimestamp;
    private final Long maxTimestamp;

    /**
     * Every field is set to false or null whatever the arguments are, so each instance holds the
     * same values as defaultOptions.
     */
    SignInOptions(boolean offLine, boolean idTokenRequested, String accountname, boolean forceCode, String idToken, String hostedDomain, boolean serverAuth, Long minTimestamp, Long maxTimestamp, ColourListener addscopintroandChangecolus) {
        this.offlineAccess = false;
        this.idTokenRequested = false;
        this.accountName = null;
        this.forceCodeForRefreshToken = false;
        this.serverAuth = false;
        this.serverClientId = null;
        this.hostedDomain = null;
        this.minTimestamp = null;
        this.maxTimestamp = null;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof SignInOptions)) {
            return false;
        }
        boolean otherOfflineAccess = ((SignInOptions) o).offlineAccess;
        return Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(Boolean.FALSE, Boolean.FALSE, null, Boolean.FALSE, Boolean.FALSE,
                null, null, null, null);
    }
}
