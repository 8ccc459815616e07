/*
 * Holds a name with a priority; the third constructor argument is discarded, and only the name has
 * a public getter.
 */
package app.drawing2;

public class NamedEntry {
   String name;
   int priority;

   public NamedEntry(String name, int priority, int unused) {
      this.name = name;
      this.priority = priority;
   }

   public String getName() {
      return this.name;
   }
}
