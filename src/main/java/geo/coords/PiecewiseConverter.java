/*
 * Evaluates a banded polynomial on longitude/latitude magnitudes using parameter sets from
 * ProjectionParams. The forward call uses ZONE_PARAMS with LAT_BANDS, and the inverse call uses
 * BAND_PARAMS with BAND_SCALES. A band is chosen by the first entry that |lat| strictly exceeds. x
 * is then linear in |lon| and y is a degree-six polynomial in |lat|/coef9. The original signs are
 * restored on both outputs.
 */
package geo.coords;

public class PiecewiseConverter {

  public static double[] forwardOffset( double lon, double lat ) {
    return computeOffset( lon, lat, 0 );
  }

  public static double[] inverseOffset( double lon, double lat ) {
    return computeOffset( lon, lat, 1 );
  }

  private static double[] computeOffset( double lon, double lat, int offsetDirection ) {
    // determine quadrant of data point. convert to positive values for
    // pre-determined offsets. save sign for convert back to negative
    double[] retv = new double[ 2 ];
    // Signs are stripped here and put back at the end, so each quadrant reuses the same
    // positive-range parameters.
    boolean negLon = false,negLat = false;
    if( lon < 0 ) {
      lon *= -1;
      negLon = true;
    }
    if( lat < 0 ) {
      lat *= -1;
      negLat = true;
    }
    ProjectionParams[] bandParamSet = ProjectionParams.ZONE_PARAMS;
    double[] offsetBands = ProjectionParams.LAT_BANDS;
    
    if( offsetDirection == 1 ) {
      bandParamSet = ProjectionParams.BAND_PARAMS;
      offsetBands = ProjectionParams.BAND_SCALES;
    }
    // Used when no band is exceeded before the -1 terminator.
    ProjectionParams parameters = bandParamSet[ 0 ];
    // the band list ends with -1
    for( int i = 0; ; i++ ) {
      double band = offsetBands[ i ];
      // The band list must contain -1, or the scan runs past the end of the array; matching uses a
      // strict '>'.
      if( band == -1 )break;
      if( lat > band ) {
        parameters = bandParamSet[ i ];
        break;
      }
    }
    double x = parameters.coef0 + parameters.coef1 * lon;
    // Dividing by coef9 before taking the powers keeps the terms up to the sixth power small.
    lat /= parameters.coef9;
    double y = parameters.coef2 + parameters.coef3 * lat + parameters.coef4 * lat
        * lat + parameters.coef5 * lat * lat * lat + parameters.coef6 * lat * lat
        * lat * lat + parameters.coef7 * lat * lat * lat * lat * lat + parameters.coef8
        * lat * lat * lat * lat * lat * lat;
    x = negLon ? (x * -1) : x;
    y = negLat ? (y * -1) : y;

    retv[ 0 ] = x;
    retv[ 1 ] = y;
    return retv;
  }
}
