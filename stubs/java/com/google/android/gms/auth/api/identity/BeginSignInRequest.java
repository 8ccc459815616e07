// Stand-in for Google Play services' BeginSignInRequest (builder methods under their obfuscated
// names): it only holds what the caller asks for; sign-in is not rebuilt.
package com.google.android.gms.auth.api.identity;

/**
 * Not Parcelable, unlike the Play services BeginSignInRequest and its two options classes, which
 * are all SafeParcelables.
 */
public final class BeginSignInRequest {
    private final PasswordRequestOptions passwordOptions;
    private final GoogleIdTokenRequestOptions idTokenOptions;
    private final String sessionId;
    private final boolean autoSelect;

    BeginSignInRequest(PasswordRequestOptions passwordOptions, GoogleIdTokenRequestOptions idTokenOptions, String sessionId, boolean autoSelect) {
        this.passwordOptions = passwordOptions;
        this.idTokenOptions = idTokenOptions;
        this.sessionId = sessionId;
        this.autoSelect = autoSelect;
    }

    /** A new builder. */
    public static a_2 p() {
        return new a_2();
    }

    /** A builder holding a copy of request. */
    public static a_2 t(BeginSignInRequest request) {
        a_2 builder = new a_2().d(request.passwordOptions).c(request.idTokenOptions).b(request.autoSelect);
        return request.sessionId == null ? builder : builder.e(request.sessionId);
    }

    public PasswordRequestOptions getPasswordRequestOptions() {
        return passwordOptions;
    }

    public GoogleIdTokenRequestOptions getGoogleIdTokenRequestOptions() {
        return idTokenOptions;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isAutoSelectEnabled() {
        return autoSelect;
    }

    public static final class a_2 {
        private PasswordRequestOptions passwordOptions = PasswordRequestOptions.p().a();
        private GoogleIdTokenRequestOptions idTokenOptions = GoogleIdTokenRequestOptions.p().a();
        private String sessionId;
        private boolean autoSelect;

        /**
         * Keeps a null options object, which the Play services builder rejects with a
         * NullPointerException; a() then passes the null on.
         */
        public a_2 d(PasswordRequestOptions options) {
            passwordOptions = options;
            return this;
        }

        /**
         * Also keeps null, where the Play services builder throws a NullPointerException.
         */
        public a_2 c(GoogleIdTokenRequestOptions options) {
            idTokenOptions = options;
            return this;
        }

        public a_2 b(boolean autoSelect) {
            this.autoSelect = autoSelect;
            return this;
        }

        public a_2 e(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public BeginSignInRequest a() {
            return new BeginSignInRequest(passwordOptions, idTokenOptions, sessionId, autoSelect);
        }
    }

    public static final class PasswordRequestOptions {
        private final boolean supported;

        PasswordRequestOptions(boolean supported) {
            this.supported = supported;
        }

        public static a_2 p() {
            return new a_2();
        }

        public boolean isSupported() {
            return supported;
        }

        public static final class a_2 {
            private boolean supported;

            public a_2 b(boolean supported) {
                this.supported = supported;
                return this;
            }

            public PasswordRequestOptions a() {
                return new PasswordRequestOptions(supported);
            }
        }
    }

    public static final class GoogleIdTokenRequestOptions {
        private final boolean supported;
        private final String serverClientId;
        private final boolean filterByAuthorizedAccounts;

        GoogleIdTokenRequestOptions(boolean supported, String serverClientId, boolean filterByAuthorizedAccounts) {
            this.supported = supported;
            this.serverClientId = serverClientId;
            this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
        }

        public static a_2 p() {
            return new a_2();
        }

        public boolean isSupported() {
            return supported;
        }

        public String getServerClientId() {
            return serverClientId;
        }

        public boolean filterByAuthorizedAccounts() {
            return filterByAuthorizedAccounts;
        }

        public static final class a_2 {
            private boolean supported;
            private String serverClientId;
            private boolean filterByAuthorizedAccounts = true;

            public a_2 d(boolean supported) {
                this.supported = supported;
                return this;
            }

            public a_2 c(String serverClientId) {
                this.serverClientId = serverClientId;
                return this;
            }

            public a_2 b(boolean filterByAuthorizedAccounts) {
                this.filterByAuthorizedAccounts = filterByAuthorizedAccounts;
                return this;
            }

            public GoogleIdTokenRequestOptions a() {
                return new GoogleIdTokenRequestOptions(supported, serverClientId, filterByAuthorizedAccounts);
            }
        }
    }
}
