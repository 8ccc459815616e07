/*
 * Lays out text labels for styled label features, each paired with an icon, and queues them in a
 * text batch. refreshColors reads the colors, the font and a visibility switch from keys built
 * from the render level and keyName. paint returns at once when the layer is hidden. Otherwise it
 * projects each label to the screen and keeps it greedily when it is on screen and clear of the
 * labels already kept. Each kept label is then queued with the icon resolved from its style id,
 * falling back to the marker image.
 */
package app.draw;

import java.util.Vector;

import app.GameEngine;
import app.anchor.Anchor;
import app.drawing2.BitmapHolder;
import app.drawing2.CanvasPainter;
import app.drawing2.FontCache;
import app.render.TextBatch;
import geo.feature.Feature;
import geo.feature.StyledLabelFeature;
import geometry.Rect2;

/**
 * Draws the text labels of styled label features together with their marker icon, skipping labels
 * that overlap ones already placed. Colors, font and visibility come from per-level settings.
 */
public class TextLabelLayer implements OverlayPainter
{
  int textColor;
  int outlineColor;
  int fontStyle;
  FontCache font;
  int textHeight;
  final FontCache fonts[] = {GameEngine.fontPlain, GameEngine.fontSelectedPlain, GameEngine.fontOutline,
  GameEngine.fontSelectedOutline, GameEngine.fontLarge, GameEngine.fontSelectedLarge,
  GameEngine.fontMedium, GameEngine.fontSelectedMedium};
  BitmapHolder markerIcon;
  boolean visible = true;
  /**
   * keyName is appended to every settings key, so separate instances read separate settings.
   */
  String keyName = "";

  public TextLabelLayer(String keyName)
  {
    markerIcon = GameEngine.getCachedImage("marker.png");
    this.keyName = keyName;
    refreshColors();
  }

  @Override
  public void refreshColors()
  {
    String levelPrefix = "MS_BG"+GameEngine.RenderState.level+"_";

    textColor = GameEngine.getIntSetting(levelPrefix+"DMFC"+keyName, GameEngine.RenderState.isZero() ? 0x101010 : 0x00FFFFFF);
    outlineColor = GameEngine.getIntSetting(levelPrefix+"DMFBC"+keyName, GameEngine.RenderState.isZero() ? 0xA0FFFFFF : 0x80000000);
    fontStyle = GameEngine.getIntSetting(levelPrefix+"DMFS"+keyName, 1);
    int FONT_BOLD = GameEngine.getIntSetting(levelPrefix+"DMFB"+keyName, 0);
    visible = GameEngine.getIntSetting(levelPrefix+"DMPV"+keyName, 1) == 1;

    // Only a bold value above 1 is corrected; fontStyle must stay within 0 to 3 for the index to
    // fall inside the eight-entry table.
    if (FONT_BOLD > 1)
    {
      GameEngine.logWarning("FONT_BOLD error "+FONT_BOLD);
      FONT_BOLD = 1;
    }

    font = fonts[fontStyle*2 + FONT_BOLD];
    textHeight = font.getLineHeight();
  }

  @Override
  public void paint(Feature[] locations, Rect2 renderBounds, int zoom, CanvasPainter rc, int viewportSize, int viewportHeight, TextBatch textBatch)
  {
    if (!visible || locations == null || locations.length == 0)
      return;
 
    long t = System.currentTimeMillis();

    // feature is assigned after construction so that the drawing loop can reach the style id.
    class Label
    {
      StyledLabelFeature feature;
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
      // Other feature types are skipped rather than cast.
      if (!(locations[i] instanceof StyledLabelFeature))
        continue;      

      StyledLabelFeature location = (StyledLabelFeature)locations[i];

      X = (location.getPointX() -renderBounds.x) * viewportSize / renderBounds.width;
      // Y is measured against viewportSize, not viewportHeight: a point at renderBounds.y lands at
      // Y equal to viewportSize.
      Y = viewportSize - (location.getPointY() - renderBounds.y) * viewportSize / renderBounds.height;

      int width = font.measureString(location.label);

      if (location.label.startsWith("\u25B2")) // Offset anchor text
      {
        // This shift moves the centered box so that its left edge sits half a line height left of
        // the point.
        X += width / 2 - textHeight / 2;
      }

      Label label = new Label(X, Y, location.label, new Rect2(X - width / 2, Y - fontHeight / 2, width, fontHeight));
      label.feature = location;

      if (viewport.intersects(label.box))
      {
        boolean okay = true;

        // The first label kept wins: a label is dropped if its box overlaps any kept box, so input
        // order sets priority.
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

      // A style with no resolvable bitmap falls back to marker.png, loaded in the constructor.
      BitmapHolder markRef = Anchor.resolveStyle(label.feature.styleId);
      if (markRef == null)
        markRef = markerIcon;

      // The position is passed as a fraction of the viewport; the float fields keep this division
      // fractional.
      textBatch.addIconTextItem(label.text, textColor, outlineColor, fontHeight / 10 + 1, font, label.x / viewportSize, label.y / viewportHeight, 
        Anchor.convertSource(label.feature.styleId),
        markRef);
    }
  }
}
