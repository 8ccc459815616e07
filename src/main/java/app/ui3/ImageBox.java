/*
 * Shows one bitmap as a panel's background, drawn at the panel's bounds origin; setImage also
 * resizes the panel's bounds to the bitmap, so the view takes the size of its picture.
 */
package app.ui3;

import app.GameEngine;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.ui2.PanelView;
import app.util.FileUtil;

public class ImageBox
  extends PanelView
{
  BitmapHolder image = null;
  
  public ImageBox(String bitmap, int width, int height)
  {
    setImage(FileUtil.resize(GameEngine.loadImage(bitmap), width, height));
  }
  
  public ImageBox(BitmapHolder bean)
  {
    setImage(bean);
  }
  
  public void drawBackground(CanvasPainter paint)
  {
    if (this.image != null) {
      paint.drawBitmap(this.image, this.bounds.x, this.bounds.y, 0);
    }
  }
  
  public void setImage(BitmapHolder image)
  {
    this.image = image;
    // Bounds are changed only when they already exist, and a null image keeps the previous size.
    if ((image != null) && (this.bounds != null))
    {
      this.bounds.width = image.getWidth();
      this.bounds.height = image.getHeight();
    }
  }
}
