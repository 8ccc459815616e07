/*
 * Draws polygon features onto the painter. Each feature is clipped to the render bounds at the
 * current zoom, and its vertices are projected to screen pixels with Y flipped. A clipped list of
 * more than six coordinate values is filled through a new PolygonFiller, and one of four or five
 * values becomes a single line. A null clip result skips the feature. refreshColors does nothing,
 * because colors come from each feature.
 */
package app.draw;

import app.drawing2.CanvasPainter;
import app.polygon.PolygonFiller;
import app.render.TextBatch;
import geo.feature.Feature;
import geo.feature.PolygonFeature;
import geometry.Rect2;

/**
 * Draws polygon features clipped to the view: filled through PolygonFiller when they have more than
 * three vertices, otherwise as a single line.
 */
public class PolygonLayer implements OverlayPainter
{
  public PolygonLayer()
  {

  }

  @Override
  public void refreshColors()
  {

  }

  @Override
  public void paint(Feature[] locations, Rect2 renderBounds, int zoom, CanvasPainter rc, int viewportSize, int viewportHeight, TextBatch textBatch)
  {
    long t = System.currentTimeMillis();

    int X, Y;

    rc.setFillRgb(191,60,202);

    for (int i = 0; i < locations.length; i++)
    {
      // Every element must be a PolygonFeature, or the cast throws.
      PolygonFeature location = (PolygonFeature) locations[i];

      t = System.currentTimeMillis();
      int vertices[];
      vertices =  location.clipVerticesAtLevel(renderBounds, zoom);
t = System.currentTimeMillis() - t;

      if (vertices != null)
      {
        int color = location.color;

        // A stored color of 255 is replaced with a fixed default before drawing.
        if (color == 255)
          color = 0x6E9BC7;

        // vertices holds x,y pairs, each turned into a screen point with y flipped.
        int[][] m = new int[vertices.length/2][2];
        for (int j = 0; j < m.length; j++)
        {
          int x = (vertices[j*2]-renderBounds.x) * viewportSize / renderBounds.width;
          int yf = viewportSize - (vertices[j*2+1]-renderBounds.y) * viewportSize / renderBounds.height;

          m[j][0] = x;
          m[j][1] = yf;
        }

        t = System.currentTimeMillis();

        // Seven or more ints give m at least three full x,y points for filling; four or five ints
        // draw one line from the first point to the second; fewer draw nothing.
        if (vertices.length > 6)
        {
          
          PolygonFiller p = new PolygonFiller();
          p.fillPolygon(m, rc, color);
        }
        else if (vertices.length >= 4)
        {
          // The line branch reprojects the first two points directly with the same formula used to
          // build m.
          X = (vertices[0]-renderBounds.x) * viewportSize / renderBounds.width;
          Y = viewportSize - (vertices[1]-renderBounds.y) * viewportSize / renderBounds.height;
          int X2 = (vertices[2]-renderBounds.x) * viewportSize / renderBounds.width;
          int Y2 = viewportSize - (vertices[3]-renderBounds.y) * viewportSize / renderBounds.height;
          rc.setFillColor(color);
          rc.drawLine(X, Y, X2, Y2);
        }

        t = System.currentTimeMillis() - t;
      }
    }
  }
}
