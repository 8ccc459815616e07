// Stand-in for the WeChat OpenSDK's API object (the name app.pay.WxPayHelper uses).
package wxopenapi;

import pay.result.PayRequest;

public interface WxApi {
    boolean registerApp(String appId);

    /** Sends a request to WeChat: false when it can't be sent. */
    boolean sendRequest(PayRequest request);
}
