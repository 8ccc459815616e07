// Stands in for the Alipay SDK's payment result codes (its internals are copied into the tree
// under app.status); only the cancelled result is named by the code, and it is no success code.
package app.status;

public enum ResultStatus {
    CANCELED(-1, "canceled");

    public final int code;
    public final String memo;

    ResultStatus(int code, String memo) {
        this.code = code;
        this.memo = memo;
    }

    /** The status with this code, or CANCELED for a code that has none. */
    public static ResultStatus fromCode(int code) {
        for (ResultStatus s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        return CANCELED;
    }
}
