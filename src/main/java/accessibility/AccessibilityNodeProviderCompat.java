/*
 * Bridges the platform AccessibilityNodeProvider to overridable methods that deal in NodeInfo
 * instead of AccessibilityNodeInfo. The default constructor builds a NodeProviderImpl that keeps a
 * reference back to this object. Each platform call on that provider is forwarded to the matching
 * method here, and any NodeInfo it returns is converted with toAccessibilityNodeInfo. Subclasses
 * override createAccessibilityNode, performAction, findNodesByText and findFocus. The base
 * versions return null or false, so a subclass that overrides nothing exposes no virtual nodes.
 */
package accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.List;

public class AccessibilityNodeProviderCompat {

    private final Object provider;

    public AccessibilityNodeProviderCompat() {
        // Passes this to the provider, so calls from the platform reach whatever subclass
        // overrides are in place.
        provider =  new NodeProviderImpl(this) ;
    }

    public AccessibilityNodeProviderCompat(Object provider) {
        this.provider = provider ;
    }

    public Object getProvider() {
        return provider;
    }

    public NodeInfo createAccessibilityNode(int virtualViewId) {
        return null ;
    }

    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return false ;
    }

    public List<NodeInfo> findNodesByText(String text, int virtualViewId) {
        return null ;
    }

    public NodeInfo findFocus(int focus) {
        return null ;
    }

    static class NodeProviderBase  extends AccessibilityNodeProvider {

        final AccessibilityNodeProviderCompat compat ;

        NodeProviderBase(AccessibilityNodeProviderCompat compat) {
            this.compat = compat ;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            NodeInfo info = compat.createAccessibilityNode(virtualViewId) ;
            // A null NodeInfo from the override is returned as a null platform node, not
            // converted.
            if (info == null) return null ;
            return info.toAccessibilityNodeInfo() ;
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            List<NodeInfo> infos = compat.findNodesByText(text, virtualViewId) ;
            // A null list from findNodesByText stays null rather than becoming an empty list.
            if (infos == null) return null ;
            List<AccessibilityNodeInfo> newInfos = new ArrayList<AccessibilityNodeInfo>();
            final int size = infos.size() ;
            for ( int i = 0; i < size; i++) {
                // Converts each NodeInfo in turn, so the result has the same order and size as the
                // list from findNodesByText.
                newInfos.add(infos.get(i).toAccessibilityNodeInfo()) ;
            }
            return newInfos;
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return compat.performAction(virtualViewId, action, arguments) ;
        }
    }

    static class NodeProviderImpl  extends NodeProviderBase {

        NodeProviderImpl(AccessibilityNodeProviderCompat compat) {
            super(compat);
        }

        /**
         * findFocus is overridden only in this subclass, and it converts the result the same way
         * createAccessibilityNodeInfo does.
         */
        @Override
        public AccessibilityNodeInfo findFocus(int focus) {
            NodeInfo info = compat.findFocus(focus) ;
            if (info == null) return null ;
            return info.toAccessibilityNodeInfo() ;
        }
    }

}
