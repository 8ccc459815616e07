package app.signin;

import com.google.android.gms.common.Feature;

/**
 * The service features the sign-in calls need.
 */
final class SignInFeatures {
    static final Feature BEGIN_SIGN_IN = new Feature("begin_sign_in", 1L);

    private SignInFeatures() {
    }
}
