/*
 * Declares the calls a SceneHost makes on an item it holds: begin, end, reset, detach and
 * disposal, placement and sizing, enabling and state, and several tests of a screen point.
 * attachHost hands the item its host, and matchesName answers a name query.
 */
package app.poi;

import app.drawing2.CanvasPainter;

public interface SceneItem {
    void onBegin();

    void setCellSize(int width, int height);

    void onEnd();

    void setStartTime(long time);

    void setLooping(boolean looping);

    void setRepeat(int count);

    void setPadding(int padding, int below);

    boolean matchesName(String name);

    void setPaint(CanvasPainter painter, boolean redraw);

    void onReset();

    void onDetach();

    void setPosition(int x, int y);

    void dispose();

    void setDepth(int depth);

    boolean isInside(int x, int y);

    boolean isOver(int x, int y);

    boolean isHit(int x, int y);

    boolean isInBounds(int x, int y);

    boolean containsPoint(int x, int y);

    boolean isVisibleAt(int index);

    boolean canMove(int x, int y);

    boolean canSelect(int x, int y);

    boolean isEnabled();

    void update();

    int getIndex();

    void setEnabled(boolean enabled);

    void setState(int state);

    boolean isSelected();

    void attachHost(SceneHost host);

    void release();

    String getName();
}
