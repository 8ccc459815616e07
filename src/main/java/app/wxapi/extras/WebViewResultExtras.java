/*
 * Response object filled from an Android Bundle: the base class reads its own fields first, then
 * the web view result string is read.
 */
package app.wxapi.extras;

import android.os.Bundle;

import wxbase.BaseResponse;

public class WebViewResultExtras extends BaseResponse {
    public String webViewResult;
    
    public WebViewResultExtras(Bundle args) {
        fromBundle(args);
    }
    
    @Override
    public void fromBundle(Bundle args) {
        super.fromBundle(args);
        // Bundle.getString yields null when the key is absent.
        this.webViewResult = args.getString("_wxapi_open_webview_result");
    }
}
