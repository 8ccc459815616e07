/*
 * Holds fixed sets of ten coefficients: six band sets and six zone sets, plus two seven-entry
 * lookup arrays. The constructor is private, so these twelve are the only instances. Each family
 * is also gathered into an array in reverse numbered order. Nothing in this class reads the
 * coefficients; the fields are package-private and not final.
 */
package geo.coords;

class ProjectionParams {
    /**
     * Seven descending thresholds, 75 down to 0 in steps of 15, then -1.
     */
    public static final double[] LAT_BANDS;
    /**
     * Seven descending values ending in 0 then -1, the same length as LAT_BANDS.
     */
    public static final double[] BAND_SCALES;
    public static final ProjectionParams BAND_PARAMS_0;
    public static final ProjectionParams BAND_PARAMS_1;

    public static final ProjectionParams BAND_PARAMS_2;

    public static final ProjectionParams BAND_PARAMS_3;
    public static final ProjectionParams BAND_PARAMS_4;

    public static final ProjectionParams BAND_PARAMS_5;
    /**
     * Reverse of the numbered order: BAND_PARAMS[0] is BAND_PARAMS_5 and BAND_PARAMS[5] is
     * BAND_PARAMS_0.
     */
    public static final ProjectionParams[] BAND_PARAMS;
    /**
     * Zone sets 0 to 4 are built by field initializers, which run in text order before the static
     * block below. That is what lets the block collect them into ZONE_PARAMS; moving the block
     * above these fields would leave nulls in that array.
     */
    public static final ProjectionParams ZONE_PARAMS_0 = new ProjectionParams(

            -0.0003218135878613132d,
            111320.7020701615d,
            0.00369383431289d,
            823725.6402795718d,
            0.46104986909093d,
            2351.343141331292d,

            1.58060784298199d,
            8.77738589078284d,

            0.37238884252424d,
            7.45d
    );
    public static final ProjectionParams ZONE_PARAMS_1 = new ProjectionParams(

            -0.0003441963504368392d,
            111320.7020576856d,

            278.2353980772752d,
            2485758.690035394d,

            6070.750963243378d,

            54821.18345352118d,

            9540.606633304236d,
            -2710.55326746645d,

            1405.483844121726d,
            22.5d
    );

    public static final ProjectionParams ZONE_PARAMS_2 = new ProjectionParams(

            0.00220636496208d,
            111320.7020209128d,

            51751.86112841131d,

            3796837.749470245d,

            992013.7397791013d,
            -1221952.21711287d,

            1340652.697009075d,
            -620943.6990984312d,

            144416.9293806241d,
            37.5d
    );

    public static final ProjectionParams ZONE_PARAMS_3 = new ProjectionParams(


            0.00337398766765d,
            111320.7020202162d,

            4481351.045890365d,
            -23393751.19931662d,

            79682215.47186455d,
            -115964993.2797253d,

            97236711.15602145d,
            -43661946.33752821d,

            8477230.501135234d,
            52.5d
    );

    public static final ProjectionParams ZONE_PARAMS_4 = new ProjectionParams(


            0.0008277824516172526d,
            111320.7020463578d,

            647795574.6671607d,
            -4082003173.641316d,

            10774905663.51142d,
            -15171875531.51559d,

            12053065338.62167d,
            -5124939663.577472d,

            913311935.9512032d,
            67.5d
    );

    /**
     * Built in the static block, unlike zone sets 0 to 4.
     */
    public static final ProjectionParams ZONE_PARAMS_5;
    /**
     * Reverse order like BAND_PARAMS: ZONE_PARAMS[0] is ZONE_PARAMS_5, whose last coefficient is
     * 82.5, and ZONE_PARAMS[5] is ZONE_PARAMS_0, with 7.45.
     */
    public static final ProjectionParams[] ZONE_PARAMS;
    /**
     * Assignable from anywhere in the package; each set is a single shared instance, so a change
     * through one reference is seen by every user.
     */
    double coef0;
    double coef1;
    double coef2;
    double coef3;
    double coef4;
    double coef5;
    double coef6;
    double coef7;
    double coef8;
    double coef9;

    static {
        LAT_BANDS = new double[]{75.0d, 60.0d, 45.0d, 30.0d, 15.0d, 0.0d, -1.0d};
        BAND_SCALES = new double[]{1.289059486E7d, 8362377.87d, 5591021.0d, 3481989.83d, 1678043.12d, 0.0d, -1.0d};
        // Across the band sets, the last coefficient rises from 826088.5 in set 0 to 17337981.2 in
        // set 5.
        BAND_PARAMS_0 = new ProjectionParams(2.890871144776878E-9d, 8.983055095805407E-6d, -3.068298E-8d, 7.47137025468032d, -3.53937994E-6d, -0.02145144861037d, -1.234426596E-5d, 0.00010322952773d, -3.23890364E-6d, 826088.5d);
        BAND_PARAMS_1 = new ProjectionParams(3.09191371068437E-9d, 8.983055096812155E-6d, 6.995724062E-5d, 23.10934304144901d, -0.00023663490511d, -0.6321817810242d, -0.00663494467273d, 0.03430082397953d, -0.00466043876332d, 2555164.4d);
        BAND_PARAMS_2 = new ProjectionParams(-1.981981304930552E-8d, 8.983055099779535E-6d, 0.03278182852591d, 40.31678527705744d, 0.65659298677277d, -4.44255534477492d, 0.85341911805263d, 0.12923347998204d, -0.04625736007561d, 4482777.06d);
        BAND_PARAMS_3 = new ProjectionParams(-3.030883460898826E-8d, 8.98305509983578E-6d, 0.30071316287616d, 59.74293618442277d, 7.357984074871d, -25.38371002664745d, 13.45380521110908d, -3.29883767235584d, 0.32710905363475d, 6856817.37d);
        BAND_PARAMS_4 = new ProjectionParams(-7.435856389565537E-9d, 8.983055097726239E-6d, -0.78625201886289d, 96.32687599759846d, -1.85204757529826d, -59.36935905485877d, 47.40033549296737d, -16.50741931063887d, 2.28786674699375d, 10260144.86d);
        BAND_PARAMS_5 = new ProjectionParams(1.410526172116255E-8d, 8.98305509648872E-6d, -1.9939833816331d, 200.9824383106796d, -187.2403703815547d, 91.6087516669843d, -23.38765649603339d, 2.57121317296198d, -0.03801003308653d, 17337981.2d);
        // Built after all six band sets exist, since it refers to each of them.
        BAND_PARAMS = new ProjectionParams[]{BAND_PARAMS_5, BAND_PARAMS_4, BAND_PARAMS_3, BAND_PARAMS_2, BAND_PARAMS_1, BAND_PARAMS_0};
        ZONE_PARAMS_5 = new ProjectionParams(-0.0015702102444d, 111320.7020616939d, 1.704480524535203E15d, -1.033898737604234E16d, 2.611266785660388E16d, -3.51496691766537E16d, 2.659570071840392E16d, -1.072501245418824E16d, 1.800819912950474E15d, 82.5d);
        // Built after ZONE_PARAMS_5 just above and after the zone sets initialized earlier in text
        // order.
        ZONE_PARAMS = new ProjectionParams[]{ZONE_PARAMS_5, ZONE_PARAMS_4, ZONE_PARAMS_3, ZONE_PARAMS_2, ZONE_PARAMS_1, ZONE_PARAMS_0};
    }

    /**
     * Stores the ten values as given, in argument order.
     */
    private ProjectionParams(double coef0, double coef1, double coef2, double coef3, double coef4, double coef5, double coef6, double coef7, double coef8, double coef9) {
        this.coef0 = coef0;
        this.coef1 = coef1;
        this.coef2 = coef2;
        this.coef3 = coef3;
        this.coef4 = coef4;
        this.coef5 = coef5;
        this.coef6 = coef6;
        this.coef7 = coef7;
        this.coef8 = coef8;
        this.coef9 = coef9;
    }
}
