/*
 * Draws track features as polylines, taking each segment's color, width and dash style from the
 * track's detail level and the per-level settings. refreshColors fills the four-entry level arrays
 * from keys built from the render level and keySuffix; with an empty suffix it also sets the time
 * window, the month mask and the border. paint runs drawPolylines in its main pass. For each
 * track, drawPolylines filters by age and month, picks a level-of-detail index list for the zoom,
 * and walks the visible index ranges. It merges nearly coincident points and leaves gaps at break
 * indices.
 */
package app.draw;

import java.util.Calendar;
import java.util.Vector;

import app.GameEngine;
import app.drawing.PathDrawer;
import app.drawing2.CanvasPainter;
import app.gps.overlay.RouteRenderer;
import app.render.TextBatch;
import app.util.DateUtil;
import geo.feature.ContourFeature;
import geo.feature.Feature;
import geo.feature.PointList;
import geometry.Rect2;

public class RouteLayer implements OverlayPainter
{
  int suffix = -1, minTimestamp = 0;
  /**
   * These four arrays are indexed by a track's detail level, 0 to 3.
   */
  boolean levelEnabled[]=  {false, false, false, false};
  /**
   * The top byte is ORed onto speed-derived colors so that they keep the level color's top byte;
   * setLevelColor keeps it in step with levelColors.
   */
  int levelColorMask[] = {0xC0000000, 0xC0000000, 0xC0000000, 0xC0000000};
  int levelColors[] = {0xC0E7A642, 0xC0E7A642, 0xC0E7A642, 0xC0E7A642};
  /**
   * Entries are indices into widthTable; 0 means a one-pixel drawLine.
   */
  int levelWidths[] = {0, 0, 0, 0};
  /**
   * The table scales with lineHeight; with lineHeight 20 it holds 1, 6, 11 and 20.
   */
  int[] widthTable = {1, 1 + GameEngine.lineHeight / 4,
    1 + GameEngine.lineHeight / 2,GameEngine.lineHeight};
  /**
   * One bit per Calendar.MONTH value, with bit 0 for January; 0xFFF keeps all twelve months and
   * skips the calendar lookup.
   */
  int monthMask = 0xFFF;
  boolean hasBorder = false;
  int borderColor = 0xE7A642;
  String keySuffix;

  public RouteLayer(String keySuffix)
  {
    this.keySuffix = keySuffix;
    refreshColors();
  }




  @Override
  public void refreshColors()
  {
    String levelPrefix = "MS_BG"+GameEngine.RenderState.level+"_";

    // An empty suffix configures only detail level 1, plus the time, month and border settings;
    // levels 0, 2 and 3 keep their field defaults.
    if (keySuffix == null || keySuffix.equals(""))
    {
      setTimeWindow(GameEngine.getIntSetting(levelPrefix+"DMLTTL", 0));
      setLevelColor(1, GameEngine.getIntSetting(levelPrefix+"DMLTC", 0x80E7A642));
      monthMask = GameEngine.getIntSetting(levelPrefix+"DMLTML", 0xFFF);
      levelEnabled[1] = GameEngine.getIntSetting(levelPrefix+"DMLTSC", 0) == 1;
      levelWidths[1] = GameEngine.getIntSetting(levelPrefix+"DMLTLW", 0);

      hasBorder = GameEngine.getIntSetting(levelPrefix+"DMLBT", 0) == 1;
      // The top bit is always set, so the border color never has a zero top byte.
      borderColor = GameEngine.getIntSetting(levelPrefix+"DMLBTC", 0xE7A642) | 0x80000000;
    }
    else if (keySuffix.startsWith("_FP"))
    {
      // _FP suffixes read a separate color, switch and width for each of the four levels, with the
      // level index appended to each key.
      int defaultWidth[] = {1, 3, 2, 1};

      for (int i=0; i < 4; i++)
      {
        setLevelColor(i, GameEngine.getIntSetting(levelPrefix+"DMLTC"+keySuffix+"_"+i, 0x80E7A642));
        levelEnabled[i] = GameEngine.getIntSetting(levelPrefix+"DMLTSC"+keySuffix+"_"+i, 0) == 1;
        levelWidths[i] = GameEngine.getIntSetting(levelPrefix+"DMLTLW"+keySuffix+"_"+i, defaultWidth[i]);
      }
    }
    else if (keySuffix.startsWith("_M"))
    {
      // _M suffixes read one color, one switch and one width and copy them to all four levels; any
      // other suffix changes nothing.
      int color = GameEngine.getIntSetting(levelPrefix+"DMLTC"+keySuffix, 0x80E7A642);
      boolean enabled = GameEngine.getIntSetting(levelPrefix+"DMLTSC"+keySuffix, 0) == 1;
      int width = GameEngine.getIntSetting(levelPrefix+"DMLTLW"+keySuffix, 2);

      for (int i=0; i < 4; i++)
      {
        setLevelColor(i, color);
        levelEnabled[i] = enabled;
        levelWidths[i] = width;
      }
    }
  }

  @Override
  public void paint(Feature[] tracks, Rect2 renderBounds, int zoom,
      CanvasPainter rc, int viewportSize, int viewportHeight, TextBatch textBatch)
  {
    drawPolylines(tracks, renderBounds, zoom, rc, viewportSize, viewportHeight, true);
  }

  void drawPolylines(Feature[] tracks, Rect2 renderBounds, int zoom,
      CanvasPainter rc, int viewportSize, int viewportHeight, boolean mainPass)
  {
    long t = System.currentTimeMillis();
    Rect2 viewport = new Rect2(0,0,viewportSize,viewportHeight);

    rc.setAlpha(0);

    ContourFeature track;

    for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++)
    {
      // Features that are not ContourFeature are ignored.
      if (!(tracks[trackIndex] instanceof ContourFeature))
        continue;

      track = (ContourFeature) tracks[trackIndex];

      // Only the main pass filters by age and month; the other pass draws every track in
      // borderColor.
      if (mainPass)
      {
        // Skip tracks older than the time window or from months outside the month mask
        if (track.maxLevel != 0 &&
            (track.maxLevel < minTimestamp ||
            (monthMask != 0xFFF &&
                (monthMask & (1<<DateUtil.getCalendar((track.maxLevel*1000L)).get(Calendar.MONTH))) == 0)))
        {
          // maxLevel holds seconds, and 0 means undated, which always passes. For example, with
          // monthMask 0x001 a March track gives the bit 1<<2, which the mask lacks, so the track
          // is skipped.
          continue;
        }
      }
      else
      {
        rc.setFillColor(borderColor);
      }

      int[] m = track.getPoints();

      int lod[] = null;
      int breaks[] = track.indices;
      int lods[][] = track.pyramid;

      if (lods != null)
      {
        // The pyramid level is 17 minus zoom, clamped to the available levels: zoom 15 gives 2,
        // zoom 18 gives 0, and zoom 5 with four levels gives 3.
        int level = (17 - zoom);

        if (level < 0)
          level = 0;
        else if (lods.length <= level)
          level = lods.length - 1;

        lod = lods[level];
      }

      // Each returned point is an index range into the track's points, with x as the first index
      // and y as the last.
      PointList ranges = (PointList) track.findRanges(renderBounds);

      // Bits 8 to 15 of minLevel hold the detail level, and 0xFF is mapped to 1; the result must
      // be 0 to 3 to index the level arrays.
      int detailLevel = 0xFF & (track.minLevel >> 8);
      if (detailLevel == 0xFF)
      {
        detailLevel = 1;
      }

      if (mainPass)
      {
        int color = track.lineColor;
        // A lineColor of -1 means the level's configured color is used.
        if (color == -1)
          color = levelColors[detailLevel];
        rc.setFillColor(color);
      }

      Vector poly = ranges.points;

      t = System.currentTimeMillis();

      for (int p = 0; p < poly.size(); p++)
      {
        int k, l;

        long t2 = System.currentTimeMillis();

        PointList.Point block = (PointList.Point) poly.elementAt(p);

        k = block.y;

        t2 = System.currentTimeMillis();
        t2 = System.currentTimeMillis();

        l = block.x;
        int xs = (m[l*2]-renderBounds.x) * viewportSize / renderBounds.width;
        // Y is left unflipped here and is flipped against viewportSize only in the draw calls.
        int ys = (m[l*2+1]-renderBounds.y) * viewportSize / renderBounds.height;

        if (lod == null)
        {
          for (int offset = (l*2)+2; offset <= block.y*2; offset+=2)
          {
            boolean draw;
            int xe = (m[offset]-renderBounds.x) * viewportSize / renderBounds.width;
            int ye = (m[offset+1]-renderBounds.y) * viewportSize / renderBounds.height;
            int next = offset / 2;

            // An intermediate point within 5 pixels of the last kept point on both axes is
            // skipped, so short runs merge into one segment; the range's last point is never
            // skipped this way. For example, offsets of 3 and 2 pixels are skipped until one axis
            // reaches 6.
            if (next < block.y && (xe-xs >= -5 && xe - xs <= 5 && ye - ys >= -5 && ye - ys <= 5))
            {
              continue;
            }

            draw = true;

            if (breaks != null)
            {
              // A break index in the span (l, next] marks a gap, so the segment across it is not
              // drawn, but the walk still advances past it.
              for (int bridge=0; bridge < breaks.length; bridge++)
              {
                if (breaks[bridge] > l && breaks[bridge] <= next)
                  draw = false;
              }
            }

            if (draw && viewport.intersectsSegment(xs, ys, xe, ye))
            {
              if (mainPass && levelEnabled[detailLevel])
              {
                int h[] = track.heights;
                if (h != null)
                {
                  // heights[next] is divided by 10 before speedToColor, and ORing the mask gives
                  // the result the level's top byte.
                  rc.setFillColor(RouteRenderer.speedToColor(h[next]/10.0, levelColors[detailLevel]) |
                      levelColorMask[detailLevel]);
                }
              }

              // A non-negative rangeEnd on the track overrides the level width; a nonzero width
              // indexes widthTable, so it must be 1 to 3.
              int size = track.rangeEnd;
              if (size < 0)
                size = levelWidths[detailLevel];
              if (size > 0)
              {
                size = widthTable[size];

                // Detail level 0 is drawn dashed, and all other levels are drawn solid.
                if (detailLevel == 0)
                {
                  PathDrawer.drawDashedLine(rc, xs, viewportSize - ys, xe, viewportSize - ye, size, 2);
                }
                else
                {
                  PathDrawer.drawLine(rc, xs, viewportSize - ys, xe, viewportSize - ye, size);
                }
              }
              else
                rc.drawLine(xs, viewportSize - ys, xe, viewportSize - ye);
            }

            // The end point becomes the next segment's start even when nothing was drawn, so every
            // segment starts where the last accepted point ended.
            l = next;
            xs = xe;
            ys = ye;
          }
        }
        else
        {
          // lod lists point indices for this zoom. Entries at or before block.x are skipped, the
          // walk starts from block.x, and it ends once an entry reaches block.y.
          for (int lodIndex = 1; lodIndex < lod.length; lodIndex++)
          {
            boolean draw;

            if (lod[lodIndex] < block.x + 1)
              continue;

            int xe = (m[lod[lodIndex]*2]-renderBounds.x) * viewportSize / renderBounds.width;
            int ye = (m[lod[lodIndex]*2+1]-renderBounds.y) * viewportSize / renderBounds.height;

            if (lod[lodIndex] < block.y && (xe-xs >= -5 && xe - xs <= 5 && ye - ys >= -5 && ye - ys <= 5))
            {
              continue;
            }
            // Here the visibility test comes before the break check, and l advances in both
            // branches.
            if (viewport.overlapsSegment(xs, ys, xe, ye))
            {
              draw = true;

              if (breaks != null)
              {
                for (int bridge=0; bridge < breaks.length; bridge++)
                {
                  if (breaks[bridge] > l && breaks[bridge] <= lod[lodIndex])
                    draw = false;
                }
              }

              if (draw)
              {
                if (mainPass && levelEnabled[detailLevel])
                {
                  int h[] = track.heights;
                  if (h != null)
                    rc.setFillColor(RouteRenderer.speedToColor(h[lod[lodIndex]]/10.0, levelColors[detailLevel]) |
                        levelColorMask[detailLevel]);
                }

                int size = track.rangeEnd;
                if (size < 0)
                  size = levelWidths[detailLevel];
                if (size > 0)
                {
                  // The width is computed directly rather than from widthTable; lineHeight 20 and
                  // size 2 give 11.
                  size = GameEngine.lineHeight * size / 4 + 1;

                  if (detailLevel == 0)
                  {
                    PathDrawer.drawDashedLine(rc, xs, viewportSize - ys, xe, viewportSize - ye, size, 2);
                  }
                  else
                  {
                    PathDrawer.drawLine(rc, xs, viewportSize - ys, xe, viewportSize - ye, size);
                  }
                }
                else
                  rc.drawLine(xs, viewportSize - ys, xe, viewportSize - ye);
              }

              l = lod[lodIndex];
            }
            else
              l = lod[lodIndex];

            xs = xe;
            ys = ye;

            if (lod[lodIndex] >= block.y)
            {
              break;
            }
          }
        }

        t2 = System.currentTimeMillis();
      }

      t = System.currentTimeMillis();
    }
    rc.setAlpha(1);
  }


  /**
   * Codes 1 to 6 map to fixed spans in seconds, and any other value is itself taken as seconds.
   * The cutoff is GameEngine.startTime divided by 1000 minus the span, so code 1 subtracts
   * 2,592,000.
   */
  public void setTimeWindow(int timeWindow)
  {
    int minTime = timeWindow;

    switch (timeWindow)
    {
      case 1: // 1 month
        minTime = 60*60*24*30;
        break;
      case 2: // 3 months
        minTime = 60*60*24*30*3;
        break;
      case 3: // 6 months
        minTime = 60*60*24*30*3*2;
        break;
      case 4: // 1 year
        minTime = 60*60*24*365;
        break;
      case 5: // 2 years
        minTime = 60*60*24*365*2;
        break;
      case 6: // 3 years
        minTime = 60*60*24*365*3;
        break;
      case 0:
        break;
    }

    // A zero span sets the cutoff to 0, which disables the age test for non-negative timestamps.
    if (minTime == 0)
      minTimestamp = 0;
    else
      minTimestamp = ((int) (GameEngine.startTime/1000)) - minTime;
  }

  /**
   * A color with a zero top byte gets 0xC0 there, so 0x00E7A642 becomes 0xC0E7A642; the mask
   * records the top byte that speed colors will receive.
   */
  public void setLevelColor(int index, int color)
  {
    levelColors[index] = color;
    if (0 == (color & 0xFF000000))
    {
      levelColorMask[index] = 0xC0000000;
      levelColors[index] |= 0xC0000000;
    }
    else
    {
      levelColorMask[index] = (color & 0xFF000000);
    }
  }

}
