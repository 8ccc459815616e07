package protocol;

/**
 * What the UDP client knows of one tracker device: its id and whether the server reports it
 * reachable. A device starts idle; a config or poll answer from the server makes it active.
 */
public class DeviceStatus {
    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;
    /** A batch poll was sent and no answer has come yet. */
    public static final int STATE_POLLING = 2;

    public final int id;
    public volatile int state = STATE_IDLE;
    /** Time (ms) of the last position the server reported, 0 before the first one. */
    public volatile long lastReport = 0;

    public DeviceStatus(int id) {
        this.id = id;
    }
}
