package app.core;

/**
 * The integer value travels in code2; the inherited payload is always null.
 */
public class IntEvent extends Event {
    public int code2;

    public IntEvent(int code, int data) {
        super(code, null);
        code2 = data;
    }
}
