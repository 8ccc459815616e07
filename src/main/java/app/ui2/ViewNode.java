/*
 * Contract for view tree nodes: input handling, event listening and Component basics, plus parent
 * queries, visibility and focus state, attachment to a PanelView, show and focus callbacks,
 * refresh and disposal.
 */
package app.ui2;

import app.core.Event;
import app.util.IntRect;

/**
 * UI组件接口
 */
public interface ViewNode extends InputHandler, Listener, Component {
    boolean isChildOf(ViewNode component);

    ViewNode getParentView();

    IntRect getViewRect();

    boolean isVisibleNode();

    boolean isFocusableNode();

    void onShow();

    void attachView(PanelView panelView, boolean focus);

    void onFocusLost();

    void addListener(PanelView panelView);

    boolean handleInput(Event event);

    /**
     * 请求重绘UI component
     */
    void refresh();

    void dispose();
}
