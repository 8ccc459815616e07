// Stand-in for Google Play services' Identity sign-in options (the name the in-tree sign-in copies
// use): the session id a client attaches to its requests.
package app.identity;

import app.options.Options;

public final class SignInOptions implements Options {
    private final String sessionId;

    public SignInOptions(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
