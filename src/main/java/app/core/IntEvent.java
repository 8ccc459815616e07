package app.core;

/**
 * The integer value travels in keyCode; the inherited payload is always null.
 */
public class IntEvent extends Event {
    public int keyCode;

    public IntEvent(int code, int data) {
        super(code, null);
        keyCode = data;
    }
}
