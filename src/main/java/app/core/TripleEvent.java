/*
 * Event with x, y and range fields, created with code 0 and a null payload.
 */
package app.core;

public class TripleEvent extends Event {
    public int y;
    public int range;
    public int x;

    protected TripleEvent() {
        super(0, null);
    }
}
