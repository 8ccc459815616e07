/*
 * Adds public string request fields to PaymentBase, all null until callers assign them.
 */
package cashier.model;

public class PaymentDetail extends PaymentBase {
    public String appId;
    public String charset;
    public String clientVersion;
    public String notifyUrl;
    public String returnUrl;
    public String signType;
    public String timestamp;
}
