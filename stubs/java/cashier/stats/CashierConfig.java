// Stand-in for the Alipay SDK's statistics record: the sections of one payment's report, each
// gathered as text.
package cashier.stats;

import android.content.Context;

import java.net.URLEncoder;

public class CashierConfig {
    public String header = "";
    public String orderInfo = "";
    public String userInfo = "";
    public String programInfo = "";
    public String deviceInfo = "";
    public String networkInfo = "";
    public String performanceInfo = "";
    public String eventInfo = "";
    public String errorInfo = "";
    public String footer = "";

    public CashierConfig(Context context) {
        programInfo = context == null ? "" : encodeField(context.getPackageName());
    }

    /** A field made safe for the report: URL-encoded, "" for null. */
    public static String encodeField(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    public void addEvent(String category, String name, String detail) {
        eventInfo += (eventInfo.isEmpty() ? "" : "|") + encodeField(category) + "," + encodeField(name) + "," + encodeField(detail);
    }

    public void addError(String category, String name, Throwable throwable) {
        errorInfo += (errorInfo.isEmpty() ? "" : "|") + encodeField(category) + "," + encodeField(name) + ","
                + encodeField(throwable == null ? "" : String.valueOf(throwable));
    }
}
