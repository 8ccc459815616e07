/*
 * Builds status strings shaped like resultStatus={0};memo={ok};result={}; canceledStatus fills in
 * the canceled code and memo with an empty result.
 */
package app.status;

public final class ResultFormatter {
    public static String statusText;
    public static String canceledStatus() {
        ResultStatus canceled = ResultStatus.fromCode(ResultStatus.CANCELED.code);
        return format(canceled.code, canceled.memo, "");
    }

    public static String format(int resultStatus, String memo, String result) {
        return (new StringBuilder(String.valueOf("resultStatus={"))).append(resultStatus).append("};").append(
                "memo={").append(memo).append("};").append("result={").append(result).append("}").toString();
    }
}
