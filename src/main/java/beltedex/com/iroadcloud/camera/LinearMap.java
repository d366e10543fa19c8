/*
 * Converts latitude and longitude in degrees into integer grid coordinates mapX and mapY, using
 * fixed ellipsoid axes, a fixed origin and false offsets. gpsToLinear is the public entry and
 * writes the result into the LinearMap the caller passes, so one object can be reused for many
 * points. The math uses Float.pow for squares and a square root alongside Math trigonometry.
 */
package beltedex.com.iroadcloud.camera;

public class LinearMap {


    public static final double PIBy180 = Math.PI / 180;
    /**
     * Origin longitude and latitude, in radians because they are subtracted from the converted
     * inputs.
     */
    private static final double RadLAM0 = 0.6144347318270701;
    private static final double RadPHI0 = 0.5538696543028049;
    private static final double FalseEast = 219529.584;
    private static final double FalseNorth = 626907.3899999999;

    private static final double af0 = 6.37817973E06;
    private static final double bf0 = 6.3567949E06;

    private static final double e2 = 0.0066943802962773895;

    /**
     * Coefficients of the four terms of the meridional-arc sum M.
     */
    private static final double stat1 = 1.001682751108497;
    private static final double stat2 = 0.005046133162554736;
    private static final double stat3 = 5.295968245436129e-06;
    private static final double stat4 = 6.905258739046655e-09;

    public int mapX;
    public int mapY;

    public LinearMap() {
    }

    public LinearMap(int mapX, int mapY) {
        this.mapX = mapX;
        this.mapY = mapY;
    }

    /**
     * Converts a GPS position to grid coordinates and stores them in lm.
     */
    public static void gpsToLinear(LinearMap lm, double latitude, double longitude) {

        // lm must not be null; its previous mapX and mapY are overwritten.
        gpsToEastNorth(lm, latitude, longitude, FalseEast, FalseNorth);

    }

    private static void gpsToEastNorth(LinearMap lm, double Lat, double Long, double FalseEast, double FalseNorth) {
        double RadPHI, RadLAM;
        double SinRadPHI, SinRadPHI2, CosRadPHI, CosRadPHI2, TanRadPHI2;
        double nu, rho, eta2, p, p2;
        double PTW1, PTW2, PTW3, PTW4, M,
                IV, V, VI,
                I, II, III, IIIA;
        int itmX, itmY;

        RadPHI = Lat * PIBy180;
        RadLAM = Long * PIBy180;
        SinRadPHI = Math.sin(RadPHI);
        SinRadPHI2 = Float.pow(SinRadPHI, 2);
        CosRadPHI = Math.cos(RadPHI);
        CosRadPHI2 = Float.pow(CosRadPHI, 2);
        TanRadPHI2 = Float.pow(Math.tan(RadPHI), 2);
        // nu and rho are the two radii of curvature at this latitude; Float.pow with 0.5 takes the
        // exp/log path, since 0.5 is not an integer.
        nu = af0 / Float.pow(1 - (e2 * SinRadPHI2), 0.5);
        rho = (nu * (1 - e2)) / (1 - (e2 * SinRadPHI2));
        eta2 = (nu / rho) - 1;
        // p is the longitude offset from the origin in radians; easting uses its odd powers and
        // northing its even ones.
        p = RadLAM - RadLAM0;
        p2 = Float.pow(p, 2);

        // meridional arc
        PTW1 = stat1 * (RadPHI - RadPHI0);
        PTW2 = stat2 * Math.sin(RadPHI - RadPHI0) * Math.cos(RadPHI + RadPHI0);
        PTW3 = stat3 * Math.sin(2 * (RadPHI - RadPHI0)) * Math.cos(2 * (RadPHI + RadPHI0));
        PTW4 = stat4 * Math.sin(3 * (RadPHI - RadPHI0)) * Math.cos(3 * (RadPHI + RadPHI0));
        // M is zero at the origin latitude, since every term then has a zero offset or a zero
        // sine.
        M = bf0 * (PTW1 - PTW2 + PTW3 - PTW4);

        IV = nu * CosRadPHI;
        V = (nu / 6) * (CosRadPHI * CosRadPHI2) * ((nu / rho) - TanRadPHI2);
        VI = (nu / 120) * (CosRadPHI * CosRadPHI2 * CosRadPHI2) * (5 - (18 * TanRadPHI2) + (TanRadPHI2 * TanRadPHI2) + (14 * eta2) - (58 * TanRadPHI2 * eta2));

        double p2Mulp2 = p2 * p2;

        // The cast truncates toward zero, so 219529.9 becomes 219529.
        itmX = (int) (FalseEast + (p * IV) + (p * p2 * V) + (p * p2Mulp2 * VI));

        I = M + FalseNorth;
        II = (nu / 2) * SinRadPHI * CosRadPHI;
        III = (nu / 24) * SinRadPHI * (CosRadPHI * CosRadPHI2) * (5 - TanRadPHI2 + (9 * eta2));
        IIIA = (nu / 720) * SinRadPHI * (CosRadPHI * CosRadPHI2 * CosRadPHI2) * (61 - (58 * TanRadPHI2) + (TanRadPHI2 * TanRadPHI2));

        // At the origin point p and M are zero, so mapX is FalseEast truncated to 219529 and mapY
        // is FalseNorth truncated to 626907.
        itmY = (int) (I + (p2 * II) + (p2Mulp2 * III) + (p2Mulp2 * p2 * IIIA));

        lm.mapX = itmX;
        lm.mapY = itmY;

    }

}
