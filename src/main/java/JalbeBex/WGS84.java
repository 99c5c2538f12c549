/*
 * Converts positions between geodetic latitude, longitude and altitude (degrees and metres) and
 * earth-centred Cartesian X, Y, Z in metres, on the ellipsoid fixed by the static constants below.
 * Cartesian and Geodetic are plain field holders, and each conversion has an overload that only
 * unpacks a holder's fields. toCartesian scales by the radius N at the given latitude. toGeadetic
 * finds latitude in one closed-form step through an auxiliary angle, with no iteration and no
 * state shared between calls.
 */
package JalbeBex;

public class WGS84 {
    public static final double a = 6378137; //метры
    public static final double alpha = 0.003352810681182319;
    public static final double b = 6356752.314140356;
    public static final double e1 = Math.sqrt(0.006694380022900686);
    public static final double e2 = Math.sqrt(0.006739496775478856);
    public static final double c = 6399593.625864023;

    public static final double a2 = a*a;
    public static final double b2 = 4.040829998332877E13;

    public static class Cartesian
    {
        // в метрах
        double X;
        double Y;
        double Z;
    }
    public static class Geodetic
    {
        double lat;
        double lon;
        double alt;
    }

    public static Cartesian toCartesian(Geodetic gd) {
        return toCartesian(gd.lat, gd.lon, gd.alt);
    }

    public static Cartesian toCartesian(double latDeg, double lonDeg, double hgt) {
        double sLat = Math.sin(Math.toRadians(latDeg));
        double cLat = Math.cos(Math.toRadians(latDeg));
        double sLon = Math.sin(Math.toRadians(lonDeg));
        double cLon = Math.cos(Math.toRadians(lonDeg));
        // N is the radius of curvature along the prime vertical: at latitude 0, cLat is 1 and sLat
        // is 0, so N = a2 / sqrt(a2) = a, and a point at latitude 0, longitude 0, height 0 lands
        // at X = a, Y = 0, Z = 0.
        double N = a2 / Math.sqrt(a2 * cLat * cLat + b2 * sLat * sLat);
        Cartesian val = new Cartesian();
        val.X = (N + hgt) * cLat * cLon;
        val.Y = (N + hgt) * cLat * sLon;
        val.Z = (N * 0.9933056199770993 + hgt) * sLat; // 0.9933... = (b/a)^2
        return val;
    }

    public static Geodetic toGeadetic(Cartesian xyz)
    {
        return toGeadetic(xyz.X, xyz.Y, xyz.Z);
    }

    public static Geodetic toGeadetic(double X, double Y, double Z) {
        double p = Math.sqrt(X * X + Y * Y);
        // Auxiliary angle with Z scaled by a and p by b; it seeds the single latitude step below.
        double theta = Math.atan2(Z * a, p * b);
        double sinTheta = Math.sin(theta);
        double cosTheta = Math.cos(theta);
        double lon = Math.atan2(Y, X);
        double lat = Math.atan2((Z + e2 * e2 * b * (sinTheta * sinTheta * sinTheta)),(p - e1 * e1 * a * (cosTheta * cosTheta * cosTheta)));
        double cosLat = Math.cos(lat);
        double N = c / Math.sqrt(1 + e2 * e2 * cosLat * cosLat);
        // Projected on the normal, so it also holds on the polar axis where p and cosLat are 0.
        double h = p * cosLat + Z * Math.sin(lat) - a2 / N;

        Geodetic gd = new Geodetic();
        gd.lat = Math.toDegrees(lat);
        gd.lon = Math.toDegrees(lon);
        gd.alt = h;
        return gd;
    }
}
