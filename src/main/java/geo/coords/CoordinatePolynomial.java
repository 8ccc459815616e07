/*
 * Provides two families of banded degree-six polynomial conversions and a pair of polar offset
 * functions. convertToMercator picks one of six rows of inverseCoeffs from the latitude in
 * 15-degree steps. The two convertFrom methods pick a row of forwardCoeffs by comparing |lat|
 * against descending thresholds. Both families evaluate the same formula in applyPolynomial, using
 * absolute values and restoring signs at the end. gcjFromWgs and wgsFromGcj apply and
 * approximately undo a small radius and angle perturbation around a shifted origin. Everything is
 * static and keeps no state between calls.
 */
package geo.coords;

public class CoordinatePolynomial {
  /**
   * Sorted in descending order and paired by index with the rows of forwardCoeffs. The final 0
   * matches any |lat| that is not NaN.
   */
  private static double[] thresholds =
    new double[] {1.289059486E7,8362377.87,5591021,3481989.83,1678043.12,0};
  private static double[] latitudeLevels =
      new double[] {75,60,45,30,15,0};
  /**
   * Each row holds ten values. Entries 0 and 1 give x as an offset plus a scale times |x|. Entries
   * 2 through 8 are the polynomial in scaled y, from constant to sixth power. Entry 9 is the
   * divisor applied to |y| first.
   */
  private static double[][] forwardCoeffs = new double[][] {
    {1.410526172116255e-8, 8.98305509648872e-6, -1.9939833816331, 200.9824383106796,
        -187.2403703815547, 91.6087516669843, -23.38765649603339, 2.57121317296198,
        -0.03801003308653, 1.73379812e7},
    {-7.435856389565537e-9, 8.983055097726239e-6, -0.78625201886289, 96.32687599759846,
        -1.85204757529826, -59.36935905485877, 47.40033549296737, -16.50741931063887,
        2.28786674699375, 1.026014486000000e7},
    {-3.030883460898826e-8, 8.98305509983578e-6, 0.30071316287616, 59.74293618442277,
        7.357984074871, -25.38371002664745, 13.45380521110908, -3.29883767235584,
        0.32710905363475, 6.856817370000000e6},
    {-1.981981304930552e-8, 8.983055099779535e-6, 0.03278182852591, 40.31678527705744,
        0.65659298677277, -4.44255534477492, 0.85341911805263, 0.12923347998204,
        -0.04625736007561, 4.482777060000000e6},
    {3.09191371068437e-9, 8.983055096812155e-6, 6.995724062e-5, 23.10934304144901,
        -2.3663490511e-4,  -0.6321817810242, -0.00663494467273, 0.03430082397953,
        -0.00466043876332, 2.555164400000000e6},
    {2.890871144776878e-9, 8.983055095805407e-6, -3.068298e-8, 7.47137025468032,
        -3.53937994e-6, -0.02145144861037, -1.234426596e-5, 0.00010322952773,
        -0.00000323890364, 826088.5}
  };
  /**
   * Uses the same ten-value layout as forwardCoeffs; rows run from the highest latitude band
   * (index 0) to the lowest (index 5).
   */
  private static double[][] inverseCoeffs = new double[][] {
    {-0.0015702102444, 111320.7020616939, 1704480524535203e0,-10338987376042340e0,
        26112667856603880e0,-35149669176653700e0,26595700718403920e0,-10725012454188240e0,
        1800819912950474e0, 82.5},
    {0.0008277824516172526, 111320.7020463578, 647795574.6671607,-4082003173.641316,
        10774905663.51142, -15171875531.51559, 12053065338.62167, -5124939663.577472,
        913311935.9512032, 67.5},
    {0.00337398766765, 111320.7020202162, 4481351.045890365,-23393751.19931662,
        79682215.47186455,-115964993.2797253,97236711.15602145, -43661946.33752821,
        8477230.501135234, 52.5},
    {0.00220636496208, 111320.7020209128, 51751.86112841131,3796837.749470245, 992013.7397791013,
        -1221952.217112870, 1340652.697009075, -620943.6990984312,
        144416.9293806241, 37.5},
    {-0.0003441963504368392, 111320.7020576856, 278.2353980772752, 2485758.690035394,
        6070.750963243378, 54821.18345352118, 9540.606633304236, -2710.55326746645,
        1405.483844121726, 22.5},
    {-0.0003218135878613132, 111320.7020701615, 0.00369383431289, 823725.6402795718,
        0.46104986909093, 2351.343141331292, 1.58060784298199, 8.77738589078284,
        0.37238884252424, 7.45}
  };

  /**
   * Removes the offset applied by {@link #gcjFromWgs}.
   */
  public static double[] wgsFromGcj( double lon, double lat, double[] coords ) {
    // 加密数据反解
    final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
    // Removes the fixed shift first, then reverses the radius and angle adjustments. The
    // corrections are evaluated at the shifted point instead of the original one, so the result
    // only approximates the input of gcjFromWgs.
    double x = lon - 0.0065,y = lat - 0.006;
    double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
    double theta = Math.atan2(y,x) - 0.000003 * Math.cos(x * x_pi);
    double WGS84_Loc_x = z * Math.cos(theta);
    double WGS84_Loc_y = z * Math.sin(theta);
    // A caller-supplied array of at least two elements is filled and returned; with null, a new
    // array is allocated.
    if( coords == null ) coords = new double[2];
    coords[0] = WGS84_Loc_x;
    coords[1] = WGS84_Loc_y;
    return coords;
  }
  /**
   * Applies a polar offset to the given coordinates; reversed by {@link #wgsFromGcj}.
   */
  public static double[] gcjFromWgs( double lon, double lat, double[] coords ) {
    // 数据加密
    final double x_pi = 3.14159265358979324 * 3000.0 / 180.0;
    double x = lon,y = lat;
    // Adds a radius term that depends on y and an angle term that depends on x, then shifts the
    // result by (0.0065, 0.006).
    double z = Math.sqrt( (x * x + y * y) ) + 0.00002 * Math.sin(y * x_pi);
    double theta = Math.atan2(y,x) + 0.000003 * Math.cos(x * x_pi);
    double GCJ02_Loc_x = z * Math.cos(theta) + 0.0065;
    double GCJ02_Loc_y = z * Math.sin(theta) + 0.006;
    if( coords == null ) coords = new double[2];
    coords[0] = GCJ02_Loc_x;
    coords[1] = GCJ02_Loc_y;
    return coords;
  }
  public static double[] convertToMercator( double lon, double lat ) {
    // Longitude is wrapped into [-180, 180] in steps of 360; latitude is clamped to [-90, 90].
    double cx = normalizeLongitude(lon,-180,180),
        cy = clamp(lat,-90,90);
    // The cast applies before the division. Latitude 40 gives 40/15 = 2, so row 3. Latitude 89
    // gives 5, so row 0. Latitude 90 gives 6, and Math.max keeps the row at 0. Latitude 10 gives
    // 0, so row 5.
    int idx = Math.max(0, 5 - (int)Math.abs(cy) / 15);
    return applyPolynomial( cx, cy, inverseCoeffs[ idx ] );
  }
  public static double[] convertFromMercator( double lon, double lat ) {
    // The first threshold at or below |lat| wins. For |lat| = 4,000,000, the first three
    // thresholds fail and 3481989.83 matches, so row 3 is used.
    for( int i = 0; i < thresholds.length; i++ ) {
      if( Math.abs(lat) >= thresholds[ i ] ) {
        return applyPolynomial( lon, lat, forwardCoeffs[ i ] );
      }
    }
    return applyPolynomial( lon, lat, null );
  }
  public static double[] convertIntFromMercator( int lon, int lat ) {
    double cx = lon,cy = lat;
    for( int i = 0; i < thresholds.length; i++ ) {
      if( Math.abs(cy) >= thresholds[ i ] ) {
        return applyPolynomial( cx, cy, forwardCoeffs[ i ] );
      }
    }
    return applyPolynomial( cx, cy, null );
  }
  private static double[] applyPolynomial( double x, double y, double[] coeffs ) {
    // The polynomial is evaluated on magnitudes only, and signs are restored at the end, so
    // results are mirror-symmetric about both axes.
    double resultX = Math.abs(x),resultY = Math.abs(y);
    // Scaling y by the row's last entry keeps the powers up to six in a small range.
    double scaledY = resultY / coeffs[ 9 ];
    resultY = coeffs[ 2 ] + coeffs[ 3 ] * scaledY
        + coeffs[ 4 ] * scaledY * scaledY
        + coeffs[ 5 ] * scaledY * scaledY * scaledY
        + coeffs[ 6 ] * scaledY * scaledY * scaledY * scaledY
        + coeffs[ 7 ] * scaledY * scaledY * scaledY * scaledY * scaledY
        + coeffs[ 8 ] * scaledY * scaledY * scaledY * scaledY * scaledY * scaledY;
    // x depends only on x and is linear: coeffs[0] + coeffs[1]·|x|. Its sign is restored on the
    // next line, so coeffs[0] is effectively added with the sign of x.
    resultX = coeffs[ 0 ] + coeffs[ 1 ] * resultX;
    resultX *= x < 0 ? -1 : 1;
    resultY *= y < 0 ? -1 : 1;
    return new double[] { resultX,resultY };
  }
  /**
   * Repeats whole-range steps until the value fits; for example, 370 becomes 10 and -190 becomes
   * 170 when the range is [-180, 180].
   */
  private static double normalizeLongitude( double value, double min, double max ) {
    while( value > max ) value -= (max - min);
    while( value < min ) value += (max - min);
    return value;
  }
  private static double clamp( double value, int min, int max ) {
    // For example, a latitude of 95 becomes 90 and -100 becomes -90.
    return Math.min(Math.max(value,min),max);
  }
}
