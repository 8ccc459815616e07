/*
 * Holds an ordered, growable list of named integer points. add is package-private, so only code in
 * map.layers fills it, as findVillages does, while other callers read entries by index through get
 * and size.
 */
package map.layers;

import java.util.Vector;

public class FeatureList {
   Vector<FeatureList.Place> items = new Vector<>();

   void add(String name, int x, int y) {
      this.items.addElement(new FeatureList.Place(name, x, y));
   }

   public FeatureList.Place get(int i) {
      return this.items.get(i);
   }

   public int size() {
      return this.items.size();
   }

   public class Place {
      String name;
      int x;
      int y;

      Place(String name, int x, int y) {
         this.name = name;
         this.x = x;
         this.y = y;
      }

      public int getY() {
         return this.y;
      }

      public int getX() {
         return this.x;
      }

      public String getName() {
         return this.name;
      }
   }
}
