/*
 * Record for one indexed mark: its grid position, its squared radius, the source waypoint with
 * that waypoint's name as tag, and the converted location scaled down by 100000 into lon and lat.
 */
package app.geo.mark;

import app.GeoPoint;
import app.waypoint.Waypoint;

class MarkItem {

    Waypoint source;
    String tag;
    int xm;
    int ym;

    double lon;
    double lat;

    double radiusSq;


    boolean visited= false;

    MarkItem(int x, int y, int radius, Waypoint source){
        xm = x;
        ym = y;
        // Casting before multiplying keeps large radii from overflowing int; for example, 50000
        // squared is 2.5e9.
        radiusSq = (double) radius * radius;
        tag = source.name;
        this.source = source;

        GeoPoint location = source.location.clone();
        location.convertTo((byte) 1);
        lon=location.x/100000.0;
        lat=location.y/100000.0;

    }


}
