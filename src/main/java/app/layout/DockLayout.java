/*
 * Splits a rectangle into up to four strips and sizes the PanelViews registered for each. leftSize
 * and rightSize are the heights of full-width bands at the top and bottom of the bounds. topSize
 * and bottomSize are the widths of columns at the left and right edges of the space between those
 * bands. Sizes are applied only in relayout, which setBounds and removeComponent call.
 */
package app.layout;

import app.ui2.PanelView;
import app.util.IntRect;

import java.util.Vector;

public class DockLayout {
    IntRect bounds = new IntRect();
    IntRect bottomPart = null;
    Vector<PanelView> bottomItems = new Vector();
    IntRect leftPart = null;
    Vector<PanelView> leftItems = new Vector();
    IntRect rightPart = null;
    Vector<PanelView> rightItems = new Vector();
    int rightSize = 0;
    IntRect topPart = null;
    Vector<PanelView> topItems = new Vector();
    int topSize = 0;
    int leftSize = 0;
    int bottomSize = 0;

    public void addRightComponent(PanelView component) {
        if (!this.rightItems.contains(component)) {
            this.rightItems.addElement(component);
        }
        // The component is sized now only if the band exists; otherwise it gets its rectangle at
        // the next relayout.
        IntRect part = this.rightPart;
        if (part != null) {
            component.setBoundsRect(part);
        }
    }

    public void addLeftComponent(PanelView component) {
        if (!this.leftItems.contains(component)) {
            this.leftItems.addElement(component);
        }
        // The component gets leftPart as it stands, which is null until a relayout has given that
        // band a nonzero height.
        component.setBoundsRect(this.leftPart);
    }

    void relayout() {
        int left = this.leftSize;
        int right = this.rightSize;
        int i = 0;
        // When only one of the two sizes is set, the other takes the rest of the height: height
        // 100 with rightSize 30 gives left 70. If both are set, both are kept; if both are zero,
        // neither band exists.
        if (left + right != 0) {
            if (left == 0) {
                left = this.bounds.height - right;
            } else if (right == 0) {
                right = this.bounds.height - left;
            }
        } else {
            left = 0;
            right = 0;
        }
        int top = this.topSize;
        int bottom = this.bottomSize;
        // Same rule across the width, measured against the full bounds width, not the space left
        // between the bands.
        if (top + bottom != 0) {
            if (top == 0) {
                top = this.bounds.width - bottom;
            } else if (bottom == 0) {
                bottom = this.bounds.width - top;
            }
        } else {
            top = 0;
            bottom = 0;
        }
        // A zero size sets the part to null, and the components of that group then receive null as
        // their bounds.
        if (left == 0) {
            this.leftPart = null;
        } else {
            if (this.leftPart == null) {
                this.leftPart = new IntRect();
            }
            this.leftPart.setBounds(this.bounds.x, this.bounds.y, this.bounds.width, left);
        }
        if (right == 0) {
            this.rightPart = null;
        } else {
            if (this.rightPart == null) {
                this.rightPart = new IntRect();
            }
            // With bounds (0, 0, 200, 100) and right 80 this is (0, 20, 200, 80), directly below a
            // left band of 20.
            this.rightPart.setBounds(this.bounds.x, (this.bounds.y + this.bounds.height) - right, this.bounds.width, right);
        }
        if (top == 0) {
            this.topPart = null;
        } else {
            if (this.topPart == null) {
                this.topPart = new IntRect();
            }
            this.topPart.setBounds(this.bounds.x, this.bounds.y + left, top, (this.bounds.height - left) - right);
        }
        if (bottom == 0) {
            this.bottomPart = null;
        } else {
            if (this.bottomPart == null) {
                this.bottomPart = new IntRect();
            }
            this.bottomPart.setBounds((this.bounds.x + this.bounds.width) - bottom, this.bounds.y + left, bottom, (this.bounds.height - left) - right);
        }
        // With no bottom items, the top column widens to the whole bounds width.
        if (this.bottomItems.size() == 0 && this.topPart != null) {
            this.topPart.width = this.bounds.width;
        }
        for (int i2 = 0; i2 < this.leftItems.size(); i2++) {
            this.leftItems.elementAt(i2).setBoundsRect(this.leftPart);
        }
        for (int i3 = 0; i3 < this.topItems.size(); i3++) {
            this.topItems.elementAt(i3).setBoundsRect(this.topPart);
        }
        for (int i4 = 0; i4 < this.bottomItems.size(); i4++) {
            this.bottomItems.elementAt(i4).setBoundsRect(this.bottomPart);
        }
        for (; i < this.rightItems.size(); i++) {
            this.rightItems.elementAt(i).setBoundsRect(this.rightPart);
        }
    }

    public void removeComponent(PanelView component) {
        this.bottomItems.remove(component);
        this.topItems.remove(component);
        this.leftItems.remove(component);
        this.rightItems.remove(component);
        relayout();
    }

    /**
     * The size is only stored; it takes effect at the next setBounds or removeComponent.
     */
    public void setRightSize(int size) {
        this.rightSize = size;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.bounds.setBounds(x, y, width, height);
        relayout();
    }

    public void setBoundsRect(IntRect item) {
        setBounds(item.x, item.y, item.width, item.height);
    }
}
