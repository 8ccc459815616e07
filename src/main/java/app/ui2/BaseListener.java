/*
 * Listener base that holds one value for a subclass's onEvent.
 */
package app.ui2;

public abstract class BaseListener implements Listener {
    public Object value;

    public BaseListener(Object param1Object) {
        this.value = param1Object;
    }
}
