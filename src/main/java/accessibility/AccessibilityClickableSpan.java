/*
 * Wraps a click on a span of accessible text as an action on a NodeInfo. On each click it puts the
 * stored span id into a Bundle and passes it to the node's performAction together with the stored
 * virtual view id.
 */
package accessibility;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    private final int spanId;

    private final NodeInfo node ;

    private final int virtualViewId ;

    public AccessibilityClickableSpan(int spanId, NodeInfo node, int virtualViewId) {
        this.spanId = spanId ;
        this.node = node ;
        this.virtualViewId = virtualViewId ;
    }

    @Override
    public void onClick(View widget) {
        Bundle arguments = new Bundle();
        arguments.putInt(
                "ACCESSIBILITY_CLICKABLE_SPAN_ID", spanId);
        node.performAction(virtualViewId, arguments);
    }
}
