// Stand-in for the WeChat OpenSDK's API factory: WeChat is not installed here, so its API refuses
// every request and a payment stays unpaid.
package wxopenapi;

import android.content.Context;

import pay.result.PayRequest;

public final class WxApiFactory {
    private WxApiFactory() {
    }

    public static WxApi createApi(Context context, String appId) {
        return new WxApi() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean sendRequest(PayRequest request) {
                return false;
            }
        };
    }
}
