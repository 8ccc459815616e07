/*
 * Lays out text labels for named point features and hands them to a text batch for drawing.
 * refreshColors reads the text color, outline color and font choice from settings under the
 * network manager's key prefix. paint uses that font to measure each label and projects its point
 * to the screen. It keeps a label only if its box is on screen and clear of every label kept so
 * far, then queues the kept labels in input order.
 */
package app.draw;

import java.util.Vector;

import app.GameEngine;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.render.TextBatch;
import geo.feature.Feature;
import geo.feature.NamedPointFeature;
import geometry.Rect2;

/**
 * Draws the plain text labels of named point features, skipping labels that overlap ones already
 * placed. Colors and font come from settings keyed by the current profile prefix.
 */
public class PlainLabelLayer implements OverlayPainter
{
  int textColor;
  int outlineColor;
  int fontStyle;
  FontCache font;
  int textHeight;
  /**
   * Entries come in pairs, so an index of fontStyle*2 plus the bold flag picks one member of a
   * pair; for example, style 1 without bold gives index 2, fontOutline.
   */
  final FontCache fonts[] = {GameEngine.fontPlain, GameEngine.fontSelectedPlain, GameEngine.fontOutline,
      GameEngine.fontSelectedOutline, GameEngine.fontLarge, GameEngine.fontSelectedLarge,
      GameEngine.fontMedium, GameEngine.fontSelectedMedium};

  public PlainLabelLayer()
  {
    refreshColors();
  }


  @Override
  public void refreshColors()
  {
    textColor = GameEngine.getIntSetting(GameEngine.getNetworkManager().getKeyPrefix()+"_DMFC", GameEngine.RenderState.isZero() ? 0x101010 :0x00FFFFFF);
    outlineColor = GameEngine.getIntSetting(GameEngine.getNetworkManager().getKeyPrefix()+"_DMFBC", GameEngine.RenderState.isZero() ? 0xA0FFFFFF : 0x80000000);
    fontStyle = GameEngine.getIntSetting(GameEngine.getNetworkManager().getKeyPrefix()+"_DMFS", 1);
    int FONT_BOLD = GameEngine.getIntSetting(GameEngine.getNetworkManager().getKeyPrefix()+"_DMFB", 0);

    // fontStyle must be 0 to 3 and the bold setting 0 or 1, or the index falls outside the eight
    // entries.
    font = fonts[fontStyle*2 + FONT_BOLD];
    textHeight = font.getLineHeight();
  }

  @Override
  public void paint(Feature[] locations, Rect2 renderBounds, int zoom, CanvasPainter rc, int viewportSize, int viewportHeight, TextBatch textBatch)
  {
    if (locations == null || locations.length == 0)
      return;
 
    long t = System.currentTimeMillis();

    // Coordinates are stored as floats so that the later divisions by the viewport size give
    // fractions instead of truncated integers.
    class Label
    {
      float x;
      float y;
      String text;
      Rect2 box;

      Label(int x, int y, String text, Rect2 box)
      {
        this.x = x;
        this.y = y;
        this.text = text;
        this.box = box;
      }
    }

    Vector labels = new Vector();

    Rect2 viewport = new Rect2(0,0,viewportSize,viewportHeight);
    Rect2 labelBounds = new Rect2();
    int X;
    int Y;

    int fontHeight = font.getLineHeight();

    for (int i = 0; i < locations.length && !GameEngine.shutdownStarted; i++)
    {
      // Every element must be a NamedPointFeature; the cast throws for any other feature type.
      NamedPointFeature location = (NamedPointFeature) locations[i];

      if (zoom == 12 && // Skip features with color code 4 at zoom 12
          location.colorCode == 4)
      {
        continue;
      }

      // Map units are scaled to pixels and Y is flipped against viewportSize; for example,
      // renderBounds.x 1000, width 2000, viewportSize 500 and a point at 1500 give X 125.
      X = (location.getPointX() -renderBounds.x) * viewportSize / renderBounds.width;
      Y = viewportSize - (location.getPointY() - renderBounds.y) * viewportSize / renderBounds.height;

      int width = font.measureString(location.label);

      if (location.label.startsWith("\u25B2")) // Offset anchor text
      {
        // The box is centered on X, so this shift puts its left edge half a line height left of
        // the point instead of half the text width.
        X += width / 2 - textHeight / 2;
      }

      Label label = new Label(X, Y, location.label, new Rect2(X - width / 2, Y - fontHeight / 2, width, fontHeight));

      if (viewport.intersects(label.box))
      {
        boolean okay = true;

        // Placement is first come, first kept: a label that overlaps any label already kept is
        // dropped, so earlier features take priority.
        for (int j = 0; j < labels.size(); j++)
        {
          Label cmp = (Label) labels.get(j);

          if (label.box.intersects(cmp.box))
          {
            okay = false;
            break;
          }
        }

        if (okay)
          labels.addElement(label);
      }
    }

    for (int i = 0; i < labels.size() && !GameEngine.shutdownStarted; i++)
    {
      Label label = (Label) labels.elementAt(i);

      // The position is passed as a fraction of the viewport. The value after outlineColor,
      // fontHeight/10+1, scales with font size, so an 18-pixel line gives 2.
      textBatch.addTextItem(label.text,
        textColor,
        outlineColor , fontHeight / 10 + 1, font, label.x / viewportSize, label.y / viewportHeight, 3);
    }
  }
}
