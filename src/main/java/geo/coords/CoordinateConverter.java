/*
 * Converts points between two coordinate forms by combining an offset step from OffsetConverter
 * with MercatorProjection. Going toward the projected form, it offsets first and then projects.
 * Going back, it unprojects first and then removes the offset iteratively. A static flag read once
 * from the "GUCC" setting turns the offset step off. Every method overwrites and returns the point
 * it was given.
 */
package geo.coords;

import app.GameEngine;
import app.catalog.MercatorProjection;
import app.util.DoublePoint;
import app.util.IntPoint;

public class CoordinateConverter {

  /**
   * Evaluated once when the class loads. A setting of 0 skips the offset step, and the default of
   * 1 keeps it.
   */
  public static boolean skipOffset = GameEngine.getIntSetting("GUCC",1) == 0;

  public static DoublePoint toGcj( DoublePoint pos ) {
	if( !skipOffset )
		OffsetConverter.convertInPlace(pos);
	// The offset has already been written into pos, so the projection reads the offset
	// coordinates.
	DoublePoint result = MercatorProjection.latLonToMercator( pos.x,pos.y );
    pos.x = result.x;
    pos.y = result.y;
    return pos;
  }

  public static IntPoint toGcjInt(IntPoint pos) {
    if(!skipOffset) OffsetConverter.convertIntInPlace(pos);
    IntPoint result = MercatorProjection.toPixel(pos.x, pos.y);
    pos.x = result.x;
    pos.y = result.y;
    return pos;
  }

  public static DoublePoint toWgs( DoublePoint pos ) {
    DoublePoint result = MercatorProjection.mercatorToLatLon( pos.x,pos.y );
    if( !skipOffset ) {
    	// Points hold degrees multiplied by 100000; for example, 11630000 becomes 116.3 before the
    	// inverse offset and is scaled back afterwards.
    	double[] coords = OffsetConverter.inverseOffset(result.x / 100000.0, result.y / 100000.0);
    	result.x = coords[0] * 100000.0;
    	result.y = coords[1] * 100000.0;    
    }
    pos.x = result.x;
    pos.y = result.y;
    return pos;
  }

  public static IntPoint toWgsInt(IntPoint pos) {
    IntPoint result = MercatorProjection.toLatLon(pos.x, pos.y);
    if( !skipOffset ) {
    	double[] coords = OffsetConverter.inverseOffset(result.x / 100000.0, result.y / 100000.0);
    	// Casting to int truncates toward zero, so integer round trips can drift by a unit per
    	// conversion.
    	result.x = (int)(coords[0] * 100000.0);
    	result.y = (int)(coords[1] * 100000.0);
    }
    pos.x = result.x;
    pos.y = result.y;
    return pos;
  }

}
