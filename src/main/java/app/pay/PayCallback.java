package app.pay;

/**
 * The payment callback of the order page; WXPayEntryActivity holds it as a pay.PayCallback.
 */
public interface PayCallback extends pay.PayCallback {
}
