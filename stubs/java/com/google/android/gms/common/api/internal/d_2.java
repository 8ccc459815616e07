// Stand-in for Google Play services' task API call builder (obfuscated name d_2): holds the
// features, the remote call, its method key and whether it auto-resolves missing features.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.Feature;

import app.apicall.RemoteCall;

public final class d_2 {
    public final Feature[] features;
    public final RemoteCall call;
    public final boolean autoResolve;
    public final int methodKey;

    d_2(Feature[] features, RemoteCall call, boolean autoResolve, int methodKey) {
        this.features = features;
        this.call = call;
        this.autoResolve = autoResolve;
        this.methodKey = methodKey;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static final class a_2 {
        private Feature[] features;
        private RemoteCall call;
        private boolean autoResolve = true;
        private int methodKey;

        public a_2 d(Feature... features) {
            this.features = features;
            return this;
        }

        public a_2 b(RemoteCall call) {
            this.call = call;
            return this;
        }

        public a_2 c(boolean autoResolve) {
            this.autoResolve = autoResolve;
            return this;
        }

        public a_2 e(int methodKey) {
            this.methodKey = methodKey;
            return this;
        }

        /**
         * Builds even when no remote call was set; the Play services builder fails with an
         * IllegalArgumentException there.
         */
        public d_2 a() {
            return new d_2(features, call, autoResolve, methodKey);
        }
    }
}
