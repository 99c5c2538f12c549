package JalbeBex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WGS84Test {

    @Test
    public void geodeticToCartesianAndBack() {
        // on the ellipsoid: equator at the prime meridian, and the north pole
        WGS84.Cartesian equator = WGS84.toCartesian(0, 0, 0);
        assertEquals(WGS84.a, equator.X, 1e-6);
        assertEquals(0, equator.Z, 1e-6);
        assertEquals(WGS84.b, WGS84.toCartesian(90, 0, 0).Z, 1e-3);

        // a point of the sample log round trips within millimetres
        WGS84.Geodetic g = WGS84.toGeadetic(WGS84.toCartesian(46.519711, -6.632347, 412.5));
        assertEquals(46.519711, g.lat, 1e-9);
        assertEquals(-6.632347, g.lon, 1e-9);
        assertEquals(412.5, g.alt, 1e-3);

        // 100 m above the north pole
        g = WGS84.toGeadetic(0, 0, WGS84.b + 100);
        assertEquals(90, g.lat, 1e-9);
        assertEquals(100, g.alt, 1e-3);
    }
}
