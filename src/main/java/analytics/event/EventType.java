package analytics.event;

/**
 * The kinds of analytics event; the code is written as "et".
 */
public enum EventType {
    PAGE_VIEW(1), SESSION_ENV(2), ERROR(3), CUSTOM(4), NETWORK_MONITOR(5), NETWORK_DETECTOR(6);

    private final int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
