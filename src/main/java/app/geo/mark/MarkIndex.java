/*
 * Spatial grid for marks. Each mark lands in the square cell found by dividing its x and y by
 * cellSize, keyed by the string "sx_sy". Marks within shadowDistance of a cell edge are also
 * stored in adjacent cells, so a lookup in one cell finds nearby marks too. addMark fills both the
 * key map and the flat mark list, and getCell reads the map using the same key rule. The flat list
 * holds each mark once even when it sits in several cells, which is what clearVisited walks.
 */
package app.geo.mark;

import app.GeoPoint;
import app.GameEngine;
import app.util.IntRect;
import app.waypoint.Waypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

// Grid index of marks; marks near a cell border are also added to the neighbouring cells.
class MarkIndex {
    HashMap<String, ArrayList<MarkItem>> markIndex = new HashMap<String, ArrayList<MarkItem>>();
    Vector<MarkItem> marks = new Vector<MarkItem>();
    IntRect projector;
    int cellSize;
    int shadowDistance;
    double originX;
    double originY;

    MarkIndex(GeoPoint origin, int distance, int shadowDistance) {
        // convertTo is applied to the clone rather than to the caller's point. originX and originY
        // are the converted coordinates divided by 100000.
        origin = origin.clone();
        origin.convertTo((byte) 1);
        originX = origin.x/100000.0;
        originY = origin.y/100000.0;
        this.cellSize = distance;
        this.shadowDistance = shadowDistance;
        this.projector = new IntRect(origin.x, origin.y, 0, 0);
    }

    private void addToCell(String key, MarkItem mark) {
        ArrayList<MarkItem> cell = markIndex.get(key);
        if (cell == null) {
            cell = new ArrayList<MarkItem>();
            markIndex.put(key, cell);
        }
        cell.add(mark);
    }

    void addMark(Waypoint source, GeoPoint position,  int x, int y, int radius) {

        // Unlike the constructor, this calls convertTo on the caller's own position before moving
        // projector to it. The grid cell comes from the given x and y, not from position.
        position.convertTo((byte) 1);

        projector.setPosition(position.x, position.y);
        // get key
        String key;
        // Integer division truncates toward zero, so with cellSize 100 both x = -50 and x = 50
        // fall in column 0.
        int sx = x/cellSize;
        int sy = y/cellSize;
        key = "" + sx + "_" + sy;

        MarkItem mark = new MarkItem(x, y, radius, source);
        marks.add(mark);
        addToCell(key, mark);
        GameEngine.logWarning("add Mark index=" + key + " x=" + sx + " y=" + sy+" xm="+x+" ym="+y);

        // Only one horizontal neighbour is handled: if the mark is near the stx edge, the enx edge
        // is not checked. Inside a horizontal branch, a vertical neighbour adds both the side cell
        // and the diagonal cell. Example with cellSize 100 and shadowDistance 10: x=105 and y=195
        // give sx=1, sy=1, stx=0 and eny=2, so the mark goes to 1_1, 0_1, 0_2 and 1_2.
        if (shadowDistance>0) {
            int stx=(x-shadowDistance)/cellSize;
            int enx=(x+shadowDistance)/cellSize;

            int sty=(y-shadowDistance)/cellSize;
            int eny=(y+shadowDistance)/cellSize;


            if (stx<sx) {
                    key = "" + stx + "_" + sy;
                    addToCell(key, mark);

                    if (sty < sy) {
                        key = "" + stx + "_" + sty;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);

                        key = "" + sx + "_" + sty;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);
                    }
                    if (eny > sy) {
                        key = "" + stx + "_" + eny;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);

                        key = "" + sx + "_" + eny;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);
                    }
                return;
            }
            if (enx>sx) {
                    key = "" + enx + "_" + sy;
                    GameEngine.logWarning("add Shaddow Mark index=" + key);
                    addToCell(key, mark);

                    if (sty < sy) {
                        key = "" + enx + "_" + sty;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);

                        key = "" + sx + "_" + sty;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);
                    }
                    if (eny > sy) {
                        key = "" + enx + "_" + eny;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);

                        key = "" + sx + "_" + eny;
                        GameEngine.logWarning("add Shaddow Mark index=" + key);
                        addToCell(key, mark);
                    }
                return;
            }


            // With no horizontal neighbour, at most one vertical neighbour is added, and the sty
            // cell is tried before the eny cell.
            if (sty < sy) {
                    key = "" + sx + "_" + sty;
                    GameEngine.logWarning("add Shaddow Mark index=" + key);
                    addToCell(key, mark);
                return;
            }
            if (eny > sy) {
                    key = "" + sx + "_" + eny;
                    GameEngine.logWarning("add Shaddow Mark index=" + key);
                    addToCell(key, mark);
                return;
            }
        }
    }

    /**
     * Returns null rather than an empty list when nothing was ever stored under the key. x and y
     * must be in the same space as addMark's x and y.
     */
    ArrayList<MarkItem> getCell(int x, int y) {
        int sx = x/cellSize;
        int sy = y/cellSize;
        String key = "" + sx + "_" + sy;
        return markIndex.get(key);
    }

    /**
     * Works through the flat list, so a mark stored in several cells is reset once.
     */
    void clearVisited(){
        for(MarkItem mark : marks){
            mark.visited = false;
        }
    }

}
