/*
 * Runs an Alipay payment and reports success or failure through a PayCallback. startPay stores the
 * callback, and pay2 starts a thread that blocks in PayTask.pay, parses the result with PayResult,
 * and calls back.
 */
package app.pay;

import android.text.TextUtils;

import alipay.PayResult;
import com.alipay.sdk.app.PayTask;
import com.seltevan.android.MainActivity;

public class AlipayHelper {

    PayCallback callback;

    void pay2(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {

                PayTask alipay = new PayTask(MainActivity.instance);
                String result = alipay.pay(orderInfo, true);

                PayResult ar = new PayResult(result);
                String resultStatus = ar.getResultStatus();

                // resultStatus 为“9000”则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // The callback runs on the payment thread, not on the thread that called
                    // startPay. It reads the callback field at that moment, so a later startPay
                    // call replaces the receiver.
                    callback.onResult(true);

                } else {
                    callback.onResult(false);
                }
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    public void startPay(final String orderInfo, PayCallback _callback) {

        callback = _callback;

        pay2(orderInfo);

    }
}
