/*
 * Lets the drawing layer query a surface's pixel size and its backing Android view.
 */
package app.drawing2;

import android.view.View;

public interface Displayable {
   int getWidth();

   int getHeight();

   View getView();
}
