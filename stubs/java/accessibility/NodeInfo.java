// Stand-in for AndroidX core's AccessibilityNodeInfoCompat (Google's Maven only, not Maven Central):
// the members the in-tree accessibility copies call, over the platform AccessibilityNodeInfo.
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

public class NodeInfo {
    private final AccessibilityNodeInfo info;

    public NodeInfo(AccessibilityNodeInfo info) {
        this.info = info;
    }

    public AccessibilityNodeInfo toAccessibilityNodeInfo() {
        return info;
    }

    public boolean performAction(int action, Bundle arguments) {
        return info.performAction(action, arguments);
    }
}
