/*
 * Applies a nonlinear offset to longitude/latitude in degrees inside a fixed bounding box, and
 * removes it again by fixed-point iteration. applyOffset returns points outside the box unchanged.
 * Inside the box, it evaluates transformLat and transformLon relative to (105, 35) and turns those
 * values into degree shifts that depend on latitude. The two in-place methods work on points
 * stored as degrees times 100000.
 */
package geo.coords;

import static java.lang.Math.abs;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;

import app.util.DoublePoint;
import app.util.IntPoint;

public class OffsetConverter {

  public static double[] inverseOffset( double lon, double lat ) {
    // Starts with the target as the guess and applies the offset to it up to six times. It stops
    // once both axes land within 0.00002 degrees of the target; otherwise it moves the guess by
    // the residual. The last guess is returned even if it never converged.
    double lon0 = lon,lat0 = lat;
    double[] offsets = new double[ 2 ];
    double[] coords = new double[ 2 ];
    coords[ 0 ] = lon0;
    coords[ 1 ] = lat0;
    for( int i = 0; i < 6; i++ ) {
      offsetInto( coords[ 0 ],coords[ 1 ], offsets );
      if( Math.abs(offsets[ 0 ] - lon0) < 0.00002
        && Math.abs(offsets[ 1 ] - lat0) < 0.00002 ) {
        break;
      }
      coords[ 0 ] += (lon0 - offsets[ 0 ]);
      coords[ 1 ] += (lat0 - offsets[ 1 ]);
    }
    return coords;
  }

  /**
   * Only indices 0 and 1 of bounds are written, so it needs a length of at least two.
   */
  public static void offsetInto( double lon, double lat, double[] bounds ) {
    double[] offset = new double[ 2 ];
    applyOffset(lon,lat,offset);
    bounds[ 0 ] = offset[ 0 ];
    bounds[ 1 ] = offset[ 1 ];
  }
  
  public static void convertInPlace(DoublePoint pt)
  {
    double[] coords = new double[ 2 ];
	// Scales from stored units to degrees, for example 11630000 to 116.3, and scales the result
	// back by the same factor.
	applyOffset(pt.x / 100000.0, pt.y / 100000.0, coords);
	pt.x = coords[0] * 100000.0;
	pt.y = coords[1] * 100000.0;
  }

  public static void convertIntInPlace(IntPoint pt)
  {
    double[] coords = new double[ 2 ];
    applyOffset(pt.x / 100000.0, pt.y / 100000.0, coords);
    // The int cast truncates the scaled result toward zero.
    pt.x = (int)(coords[0] * 100000.0);
    pt.y = (int)(coords[1] * 100000.0);
  }

  /**
   * Takes latitude first, the reverse of applyOffset's argument order. Values on the edges count
   * as inside.
   */
  static boolean isOutOfChina( double lat, double lon ) {
    if( lon < 72.004 || lon > 137.8347 ) {
      return true;
    }
    if( lat < 0.8293 || lat > 55.8271 ) {
      return true;
    }
    return false;
  }

  public static void applyOffset( double lon, double lat, double[] coords ) {
    // Outside the box, input equals output, so inverseOffset returns such points after one pass.
    if( isOutOfChina(lat,lon) ) {
      coords[ 0 ] = lon;
      coords[ 1 ] = lat;
      return;
    }
    double a = 6378245.0;
    double ee = 0.00669342162296594323;
    // Both transforms are evaluated relative to the fixed origin (105, 35).
    double x = lon - 105,y = lat - 35;
    double deltaLat = transformLat( x,y );
    double deltaLon = transformLon( x,y );
    double radLat = lat / 180 * Math.PI;
    double magic = Math.sin( radLat );
    magic = 1 - ee * magic * magic;
    double sqrtMagic = Math.sqrt( magic );
    // Converts the longitude term to degrees by dividing by a/sqrt(magic)·cos(lat)·π/180, so the
    // same term yields larger degree shifts at higher latitudes.
    deltaLon = (deltaLon * 180) / ((a / sqrtMagic) * Math.cos( radLat ) * Math.PI);
    // The latitude divisor is a(1 − ee)/magic^1.5; it uses the original latitude, since radLat was
    // computed before lat changes below.
    double mercLat = a * (1 - ee) / (magic * sqrtMagic);
    lat += (deltaLat * 180) / ((mercLat) * Math.PI);
    lon += deltaLon;
    coords[ 1 ] = lat;
    coords[ 0 ] = lon;
  }

  static double transformLat( double x, double y ) {
    double deltaLat = 0;
    // Each transform is a low-order polynomial in x and y plus sums of sines of x and y at several
    // periods.
    deltaLat += -100 + 2 * x + 3 * y + 0.2 * y * y;
    deltaLat += 0.1 * x * y + 0.2 * Math.sqrt( abs( x ) );
    deltaLat += (20 * Math.sin( 6 * x * Math.PI ) + 20 * Math.sin( 2 * x * Math.PI )) * 2 / 3;
    deltaLat += (20 * Math.sin( y * Math.PI ) + 40 * Math.sin( y / 3 * Math.PI )) * 2 / 3;
    deltaLat += (160 * Math.sin( y / 12 * Math.PI ) + 320 * Math.sin( y * Math.PI / 30 )) * 2 / 3;
    return deltaLat;
  }

  static double transformLon( double x, double y ) {
    double deltaLon = 0;
    // Mirrors transformLat with different weights; its sine terms are all in x.
    deltaLon += 300 + x + 2 * y + 0.1 * x * x;
    deltaLon += 0.1 * x * y + 0.1 * sqrt( abs( x ) );
    deltaLon += (20 * sin( 6 * x * Math.PI ) + 20 * sin( 2 * x * Math.PI )) * 2 / 3;
    deltaLon += (20 * sin( x * Math.PI ) + 40 * sin( x / 3 * Math.PI )) * 2 / 3;
    deltaLon += (150 * sin( x / 12 * Math.PI ) + 300 * sin( x / 30 * Math.PI )) * 2 / 3;
    return deltaLon;
  }
}
