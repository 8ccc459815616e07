/*
 * Describes one pluggable handler by its class, numeric code, name, label and tip, and creates
 * instances of that class on request.
 */
package app.tracking;

import app.GameEngine;
import plugin.Handler;

public class HandlerEntry {

    public int code;
    public String label;
    public String tip;
    public Class type;
    public String name;

    public HandlerEntry(Class type, int code, String name, String label, String tip) {
        this.type = type;
        this.code = code;
        this.name = name;
        this.label = label;
        this.tip = tip;
    }

    /**
     * Uses type's no-argument constructor. Any exception, including a failed cast to Handler, is
     * logged and null is returned, so callers must handle null.
     */
    public Handler createInstance() {
        try {
            return (Handler)type.newInstance();
        }
        catch (Exception ex) {
            GameEngine.logError(-1225, ex);
        }
        return null;
    }
}
