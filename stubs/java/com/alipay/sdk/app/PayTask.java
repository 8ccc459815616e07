// Stand-in for the Alipay SDK's PayTask: billing is not rebuilt, so every payment ends unpaid
// ("4000", payment failed) without any order being paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Pays orderInfo: always answers with an unpaid result that alipay.PayResult reads. */
    public String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={4000};memo={payment service not available};result={}";
    }
}
