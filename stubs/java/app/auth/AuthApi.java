// Stand-in for Google Play services' Auth API options (the name the in-tree sign-in copies use):
// the credentials client's options, sent to the service as a Bundle.
package app.auth;

import android.os.Bundle;

public final class AuthApi {
    private AuthApi() {
    }

    public static class CredentialsOptions {
        public static final CredentialsOptions DEFAULT = new CredentialsOptions(new Builder());

        private final String sessionId;
        private final boolean forceEnableSaveDialog;

        public CredentialsOptions(Builder builder) {
            this.sessionId = builder.sessionId;
            this.forceEnableSaveDialog = builder.forceEnableSaveDialog;
        }

        public String getSessionId() {
            return sessionId;
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putString("consumer_package", null);
            bundle.putBoolean("force_save_dialog", forceEnableSaveDialog);
            bundle.putString("log_session_id", sessionId);
            return bundle;
        }

        public static class Builder {
            String sessionId;
            boolean forceEnableSaveDialog;

            public Builder() {
            }

            public Builder(CredentialsOptions options) {
                this.sessionId = options.sessionId;
                this.forceEnableSaveDialog = options.forceEnableSaveDialog;
            }

            public Builder setSessionId(String sessionId) {
                this.sessionId = sessionId;
                return this;
            }

            public Builder forceEnableSaveDialog() {
                this.forceEnableSaveDialog = true;
                return this;
            }
        }
    }
}
