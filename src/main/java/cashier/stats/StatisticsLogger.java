/*
 * Static front end to one shared CashierConfig that collects events and errors for upload. The
 * logging calls do nothing until init has created the instance, and init never replaces one that
 * already exists. uploadRecord assembles the collected sections into one payload, hands it to a
 * StatisticsUploadTask on a new thread and then drops the instance, so logging stops again until
 * the next init.
 */
package cashier.stats;

import android.content.Context;
import android.text.TextUtils;

public final class StatisticsLogger {
    private static CashierConfig instance;

    public static void logInfo(String s, String s2, String s3) {
        if (instance == null) {
            return;
        }
        instance.addEvent(s, s2, s3);
    }

    public static void logError(String s, String s2, Throwable throwable) {
        if (instance == null) {
            return;
        }
        instance.addError(s, s2, throwable);
    }

    public static void init(Context context) {
        if (instance != null) {
            return;
        }
        instance = new CashierConfig(context);
    }

    public static synchronized void uploadRecord(Context context, String s) {
        CashierConfig config = instance;
        if (config == null) {
            return;
        }
        String uploadData;
        // With no recorded error the payload stays empty, yet a task is still started so that an
        // earlier unsent record is retried.
        if (TextUtils.isEmpty(config.errorInfo)) {
            uploadData = "";
        } else {
            // pick the trade numbers out of the "key=value&key=value" order string
            String[] pairs = s.split("&");
            String outTradeNo = null;
            String tradeNo = null;
            if (pairs != null) {
                for (String pair : pairs) {
                    String[] keyValue = pair.split("=");
                    // Only pairs with exactly one '=' are read, so a value that itself contains
                    // '=' is skipped; keys match case-insensitively and double quotes are
                    // stripped, e.g. out_trade_no="A1" gives A1.
                    if (keyValue != null && keyValue.length == 2) {
                        if (keyValue[0].equalsIgnoreCase("partner")) {
                            keyValue[1].replace("\"", "");
                        } else if (keyValue[0].equalsIgnoreCase("out_trade_no")) {
                            outTradeNo = keyValue[1].replace("\"", "");
                        } else if (keyValue[0].equalsIgnoreCase("trade_no")) {
                            tradeNo = keyValue[1].replace("\"", "");
                        }
                    }
                }
            }
            // A key absent from the order string leaves its number null when it reaches
            // encodeField.
            String encodedTradeNo = CashierConfig.encodeField(tradeNo);
            String encodedOutTradeNo = CashierConfig.encodeField(outTradeNo);
            String orderInfo = config.orderInfo = String.format("", encodedTradeNo, encodedOutTradeNo,
                    CashierConfig.encodeField(encodedOutTradeNo));
            uploadData = String.format("", config.header, orderInfo, config.userInfo, config.programInfo,
                    config.deviceInfo, config.networkInfo, config.performanceInfo, config.eventInfo,
                    config.errorInfo, config.footer);
        }
        new Thread(new StatisticsUploadTask(context, uploadData)).start();
        instance = null;
    }

    public static void logException(String s, Throwable throwable) {
        if (instance == null) {
            return;
        }
        // The throwable must be non-null, since its simple class name becomes the second field.
        instance.addError(s, throwable.getClass().getSimpleName(), throwable);
    }
}
