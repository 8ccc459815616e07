/*
 * Base event: an integer code plus an arbitrary payload object.
 */
package app.core;

public class Event {


    public int code;
    public Object data;

    public Event(int eventCode, Object data) {
        this.code = eventCode;
        this.data = data;
    }

}
