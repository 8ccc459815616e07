/*
 * Horizontal strip of tabs, each a TabItem tied to a ScreenListener, with the selected tab's
 * content panel filling the area below the strip. setSelected marks one tab active, orders the
 * tabs so the selected one draws on top, and lays everything out again through onHide. onHide
 * sizes each tab from its label width, widens the selected tab and overlaps neighbours. addItem
 * and onTabClose keep the items vector and the child views in step.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.ui2.PanelView;
import java.util.Vector;

public class ItemList extends PanelView implements TabListener {
   int selectedIndex = -1;
   int itemGap;
   Vector items;

   public ItemList() {
      this((String)null);
   }

   public ItemList(String text) {
      super(text);
      // Height of the tab strip: 4.5 line heights, 18 with lineHeight 4.
      this.itemGap = GameEngine.lineHeight * 4 + GameEngine.lineHeight / 2;
      this.items = new Vector();
      // A negative index only stores -1 and skips the layout.
      this.setSelected(-1);
      this.draggable = false;
   }

   public void onTabClose(TabItem entry) {
      // Nothing is removed while there is no selection.
      if (this.selectedIndex != -1) {
         if (this.items.size() == 0) {
            return;
         }

         // When the selection is at the last position the index drops by one after removal, so it
         // stays in range; for a single tab it becomes -1 and no layout follows.
         if (this.selectedIndex == this.items.size() - 1) {
            this.items.removeElement(entry);
            this.removeChild(entry);
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
               return;
            }
         } else {
            this.items.removeElement(entry);
            this.removeChild(entry);
         }

         this.setSelected(this.selectedIndex);
      }

   }

   public void drawBackground(CanvasPainter paint) {
      super.drawBackground(paint);
   }

   public void onHide() {
      int x = this.bounds.x;

      int i;
      for(i = 0; i < this.items.size(); ++i) {
         TabItem entry = (TabItem)this.items.elementAt(i);
         // Example: label width 40, fontHeight 10, lineHeight 4 give width 54; the selected tab is
         // 70 wide, and the next tab starts 50 or 66 further right, overlapping by one lineHeight.
         int width = GameEngine.getNormalFont().getTextWidth(entry.getName()) + GameEngine.fontHeight + GameEngine.lineHeight;
         if (i == this.selectedIndex) {
            entry.setBounds(x, this.bounds.y, width + GameEngine.lineHeight * 4, this.itemGap);
            x += width - GameEngine.lineHeight + GameEngine.lineHeight * 4;
         } else {
            entry.setBounds(x, this.bounds.y, width, this.itemGap);
            x += width - GameEngine.lineHeight;
         }
      }

      TabItem entry = this.getSelectedItem();
      if (entry != null) {
         PanelView panel = entry.content;
         if (panel != null) {
            // The selected tab's content takes the full width and the height left under the strip.
            panel.setBounds(this.bounds.x, this.bounds.y + this.itemGap, this.bounds.width, this.bounds.height - this.itemGap);
         }
      }

   }

   public void refresh() {
      super.refresh();
   }

   public void destroy() {
      // Each tab is destroyed before the list closes and destroys itself.
      for(int i = 0; i < this.items.size(); ++i) {
         ((TabItem)this.items.elementAt(i)).destroy();
      }

      this.close();
      super.destroy();
   }

   public void setBounds(int x, int y, int w, int h) {
      // Bounds are set directly, then tabs and content are laid out again.
      this.bounds.setBounds(x, y, w, h);
      this.onHide();
   }

   public void onTabRemoved(TabItem tab) {
      if (this.items != null && this.items.size() > 0) {
         for(int i = 0; i < this.items.size(); ++i) {
            if ((TabItem)this.items.elementAt(i) == tab) {
               // A matching tab is reselected at its clamped index.
               this.selectClamped(i);
            }
         }
      }

   }

   public void addItem(String title, ScreenListener view) {
      TabItem entry = new TabItem(title, false);
      entry.activeTab = true;
      entry.attachCallback(view);
      // The tab is attached without focus; setSelected then selects the first tab added or re-runs
      // the layout with the current selection.
      this.attachView(entry, false);
      this.items.add(entry);
      if (this.selectedIndex == -1) {
         this.setSelected(0);
      } else {
         this.setSelected(this.selectedIndex);
      }

      if (view != null) {
         // Each added view is sent onStop once the tab is in place.
         view.onStop();
      }

   }

   public boolean hasItem(String resourceNote) {
      for(int i = 0; i < this.items.size(); ++i) {
         // Matches by exact tab name.
         if (((TabItem)this.items.elementAt(i)).getName().equals(resourceNote)) {
            return true;
         }
      }

      return false;
   }

   public TabItem getSelectedItem() {
      return this.getItem(this.selectedIndex);
   }

   public TabItem getItem(int index) {
      if (index >= 0 && index < this.items.size()) {
         TabItem entry = (TabItem)this.items.elementAt(index);
         return entry;
      } else {
         return null;
      }
   }

   void setSelected(int index) {
      this.selectedIndex = index;
      if (index >= 0) {
         int i;
         for(i = 0; i < this.items.size(); ++i) {
            TabItem entry = (TabItem)this.items.elementAt(i);
            entry.setActive(i == index);
         }

         // Tabs before the selected one get z-order 0, and from the last tab down to the selected
         // one the order counts up: 4 tabs with index 1 selected get 0, 3, 2, 1.
         for(i = 0; i < this.selectedIndex; ++i) {
            ((TabItem)this.items.elementAt(i)).zOrder = 0;
         }

         int order = 1;

         for(i = this.items.size() - 1; i >= this.selectedIndex; --i) {
            ((TabItem)this.items.elementAt(i)).zOrder = order;
            ++order;
         }

         // Children are re-sorted so the new z-orders take effect before the layout.
         this.sortChildrenByZOrder();
         this.onHide();
      }
   }

   public void selectClamped(int index) {
      if (this.items != null && this.items.size() > 0) {
         // Out-of-range indexes are clamped: -2 becomes 0, and 7 with 3 items becomes 2.
         if (index < 0) {
            index = 0;
         } else if (index >= this.items.size()) {
            index = this.items.size() - 1;
         }

         this.setSelected(index);
      }
   }
}
