/*
 * Starts a WeChat payment from parameters supplied in a JsonItem. startPay creates and registers
 * the API object and stores the callback, then payInBackground posts a runnable through
 * MainActivity that builds a PayRequest and sends it. The same callback is placed in
 * WXPayEntryActivity's static field before posting. Within this class, only failures are reported.
 */
package app.pay;

import app.json.JsonItem;
import com.seltevan.android.MainActivity;
import com.seltevan.wxapi.WXPayEntryActivity;

import pay.result.PayRequest;
import wxopenapi.WxApi;
import wxopenapi.WxApiFactory;

public class WxPayHelper {
    /**
     * Null until startPay assigns it, so payInBackground depends on startPay having run.
     */
    WxApi wxApi = null;
    PayCallback callback;

    void payInBackground(final JsonItem params) {
        try {

            Runnable r = new Runnable() {
                @Override
                public void run() {

                    try {
                        PayRequest request = new PayRequest();

                        request.appId = params.getStringByKey("appid");
                        request.partnerId =params.getStringByKey("partnerid");
                        request.prepayId = params.getStringByKey("prepayid");
                        // This package value is fixed, while every other request field is read
                        // from params by its lowercase key.
                        request.packageValue = "Sign=WXPay";
                        request.nonceStr = params.getStringByKey("noncestr");
                        request.timeStamp = params.getStringByKey("timestamp");
                        request.sign =  params.getStringByKey("sign");
                        // A successful send reports nothing here. Any exception from reading
                        // params or sending also yields false.
                        if (!wxApi.sendRequest(request)) {
                            callback.onResult(false);
                        }

                    } catch(Exception e1) {
                        e1.printStackTrace();
                        callback.onResult(false);
                    }
                }
            };
            WXPayEntryActivity.callback = callback;
            MainActivity.instance.postToUi(r);

        } catch(Exception e1) {
            e1.printStackTrace();
            callback.onResult(false);
        }
    }


    public void startPay(JsonItem params, PayCallback _callback) {
        String appId="YOUR_WECHAT_APP_ID";

        wxApi = WxApiFactory.createApi(MainActivity.instance, null);
        wxApi.registerApp(appId);

        callback = _callback;
        payInBackground(params);
    }
}
