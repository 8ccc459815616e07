// Stand-in for the WeChat OpenSDK's pay request: the fields of an order to pay.
package pay.result;

public class PayRequest {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
