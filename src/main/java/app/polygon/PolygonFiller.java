package app.polygon;

import app.drawing2.CanvasPainter;

/**
 * Scanline fill: each row from the lowest to the highest vertex y is painted as horizontal spans
 * between pairs of edge crossings, sorted by x.
 */
public class PolygonFiller {
	boolean drawable = true;
	int offsetB = 0, offsetC = 0;
	/**
	 * points needs at least one entry, each {x, y}. The last vertex joins back to the first.
	 */
	public void fillPolygon(int points[][], CanvasPainter canvasPainter, int color)
  {
		canvasPainter.setFillColor(color);

    // get polygon dimension
    // dimensionC = min(dimensionY)
    // dimensionCprim = max(dimensionY)

    int dimensionY, ac = points.length;
    int Ypos, dimensionC = points[0][1], dimensionCprim = dimensionC;

    for (dimensionY = 1; dimensionY < ac; dimensionY++)
    {

      Ypos = points[dimensionY][1];
      if (Ypos < dimensionC )
      {
        dimensionC = Ypos;
      } else if (Ypos > dimensionCprim)
      {
        dimensionCprim = Ypos;
      }

    } //for

    // All vertices share one row, so there is no non-horizontal edge and nothing is filled.
    if (dimensionC >= dimensionCprim)
    {
      // there is just one line - nothing to draw here
      drawable = false;
      return;
    }

    // build edge table

    Edge edgeTable[] = new Edge[ac];
    Edge tmpEdge;
    int edgeTableLength = 0, vertexStart, vertexEnd, vertexLow, counter = 0;

    for (int i = 0; i < ac;)
    {
      vertexStart = i;
      // Wraps to 0 so the final edge closes the polygon.
      vertexEnd = ++i == ac ? 0 : i;

      // skip horizontal edges
      if (points[vertexStart][1] != points[vertexEnd][1])
      {

        tmpEdge = new Edge();

        // ymax, the other vertex is the lower one

        if (points[vertexStart][1] > points[vertexEnd][1])
        {
          tmpEdge.yMax = points[vertexStart][1];
          vertexLow = vertexEnd;
        } else
        {
          tmpEdge.yMax = points[vertexEnd][1];
          vertexLow = vertexStart;
        }

        // x
        tmpEdge.initialX = points[vertexLow][0];
        tmpEdge.currentX = tmpEdge.initialX;

        // ymin
        tmpEdge.yMin = points[vertexLow][1];

        // k
        if (points[vertexStart][1] != points[vertexEnd][1])
        {
          // Slope is the x change per row, e.g. (0,0) to (4,2) gives 4 / 2 = 2.0.
          tmpEdge.slope = ((float) (points[vertexStart][0] - points[vertexEnd][0])) / (points[vertexStart][1] - points[vertexEnd][1]);
        }

        tmpEdge.next = null;

        edgeTable[counter++] = tmpEdge;
        edgeTableLength++;
      }
    }

    // Edges were stored from index 0 without gaps, so the tail of edgeTable is null and the
    // compact set holds only real edges.
    Edge set[] = new Edge[edgeTableLength];

    for (ac = 0, counter = 0; counter < edgeTable.length; counter++)
    {
      tmpEdge = edgeTable[counter];

      if (tmpEdge != null)
      {
        set[ac++] = tmpEdge;
      }
    }

    // sort edge table by ymin, then by x
    boolean isSorted;

    // Bubble sort with early exit. Ordering by yMin lets the scan below stop at the first edge
    // that starts on a later row.
    for(ac = 0; ac < edgeTableLength; ac++)
    {
    	isSorted = true;
      for (vertexStart = 0; vertexStart < (edgeTableLength - ac - 1); vertexStart++)
      {
        if ((set[vertexStart].yMin > set[vertexStart+1].yMin)
        	|| (set[vertexStart].yMin == set[vertexStart+1].yMin
        	&& set[vertexStart].currentX > set[vertexStart+1].currentX))
        {
          tmpEdge = set[vertexStart];
          set[vertexStart] = set[vertexStart + 1];
          set[vertexStart + 1] = tmpEdge;
          isSorted = false;
        }
      } //for

      // if all are sorted - end the loop
      if (isSorted)
      {
        break;
      }

    } //for

    edgeTable = set;

    // start filling the polygon
    // set active edge table == AET
    Edge AET = new Edge();
    Edge sortStart, first, second;
    int xStart, xEnd;
    // set last edge index in sorted edge table
    vertexStart = 0;

    for (Ypos = dimensionC; Ypos <= dimensionCprim; Ypos++)
    {
      // sort AET by x value (bubble sort)
      for (sortStart = AET; sortStart.next != null && sortStart.next.next != null; sortStart = AET)
      {
        isSorted = true;

        for (tmpEdge = sortStart; tmpEdge.next.next != null; tmpEdge = tmpEdge.next)
        {
          if (tmpEdge.next.currentX > tmpEdge.next.next.currentX)
          {
             first = tmpEdge.next;
             second = first.next;
             tmpEdge.next = second;
             first.next = second.next;
             second.next = first;

             isSorted = false;
          }
        }

        if (isSorted)
        {
          break;
        }

      }//for

      // add edges from edge table to AET
      for (; vertexStart < edgeTableLength; vertexStart++)
      {
        if (edgeTable[vertexStart].yMin <= Ypos)
        {
          edgeTable[vertexStart].next = null;
          // Restores x to the lower vertex before the edge joins the active list.
          edgeTable[vertexStart].currentX = edgeTable[vertexStart].initialX;
          // insert edge in to AET
          for (tmpEdge = AET; tmpEdge.next != null; tmpEdge = tmpEdge.next)
          {
            if (tmpEdge.next.currentX >= edgeTable[vertexStart].currentX)
            {
              break;
            }
          }
          edgeTable[vertexStart].next = tmpEdge.next;
          tmpEdge.next = edgeTable[vertexStart];
        } else
        {
          break;
        }
      }

      // fill the spans between pairs of edges
      for (tmpEdge = AET; tmpEdge.next != null; tmpEdge = tmpEdge.next)
      {
        // Edges are taken in pairs. With an odd count the last edge has no partner and draws
        // nothing.
        if (tmpEdge.next != null  && tmpEdge.next.next != null) {
          // draw line from AET(x,y) to AET(x+1,y)
          xStart = (int)tmpEdge.next.currentX;
          xEnd = (int)tmpEdge.next.next.currentX;

        	canvasPainter.drawLine(xStart, Ypos, xEnd, Ypos);
          tmpEdge = tmpEdge.next;  // next pair of points
        }
      }

      // remove finished edges from AET
      for (tmpEdge = AET; tmpEdge.next != null;)
      {
        // Dropped after row yMax - 1, so an edge covers rows yMin to yMax - 1 and a vertex joining
        // two edges is crossed once, not twice.
        if (tmpEdge.next.yMax < Ypos + 2)
        {
          tmpEdge.next = tmpEdge.next.next;
          continue;
        }

        // increment x (with k to the pixel)
        tmpEdge.next.currentX += tmpEdge.next.slope;
        tmpEdge = tmpEdge.next;
      }//for
    }
  }//draw

  /**
   * Node used both in the sorted edge table and in the active edge list.
   */
  class Edge
  {
    int yMax, yMin; // maximum y, minimum y
    float currentX, slope; // x, k
    int initialX;
    Edge next = null;
  }

}
