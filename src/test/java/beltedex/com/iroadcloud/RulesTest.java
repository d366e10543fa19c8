/*
 * Checks on the plain JVM the rules that alerts and helpers rest on. The main part is Detector
 * judging location samples against the traps held in Cameras; the rest covers FFT output order,
 * grid coordinates, Float math, path splitting, the trap registry, string encryption and
 * LocationServiceManager with no service. Detector's samples and the Cameras registry are static
 * and shared, so clear() resets both before each test and again wherever one test sets up a second
 * case. Trap tests register traps through trap(), then feed a fix through at(), which adds a
 * sample and runs CheckTraps in normal mode.
 */
package beltedex.com.iroadcloud;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;

import beltedex.com.iroadcloud.camera.Camera;
import beltedex.com.iroadcloud.camera.Cameras;
import beltedex.com.iroadcloud.camera.Float;
import beltedex.com.iroadcloud.camera.LinearMap;
import beltedex.com.iroadcloud.fftpack.RealDoubleFFT;
import beltedex.com.iroadcloud.location.Detector;
import beltedex.com.iroadcloud.location.LocationServiceManager;
import beltedex.com.iroadcloud.location.TrapsData;
import beltedex.com.iroadcloud.utils.DecEncHandler;
import beltedex.com.iroadcloud.utils.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on, on the plain JVM. */
public class RulesTest {
    /**
     * METRE is about one metre of longitude in degrees at latitude 32.5, where a degree spans
     * roughly 94 km east to west; so 0.01 degree is taken as 940 m below.
     */
    private static final double LAT = 32.5, LON = 34.9;
    private static final double METRE = 1 / 94000.0;

    @Before
    public void clear() throws Exception {
        // The samples sit in a private static field, so it is nulled through reflection; otherwise
        // fixes from an earlier test would feed the speed and heading of the next.
        Field samples = Detector.class.getDeclaredField("vLocations");
        samples.setAccessible(true);
        samples.set(null, null);
        Cameras.clearAll();
    }

    /** A trap at (lat, lon) whose six sectors are boxes of +-50 m around the given offsets (metres east, north). */
    private static Camera trap(int id, double lat, double lon, int angle, int sector, int[][] offsets) {
        LinearMap at = new LinearMap();
        LinearMap.gpsToLinear(at, lat, lon);
        // Six sectors of four ints each, ordered minX, minY, maxX, maxY, in the same metre grid as
        // mapX and mapY.
        int[] boxes = new int[24];
        for (int i = 0; i < 6; i++) {
            // Sectors without an offset go 100 km east and north, out of reach of every position
            // used here; offset {-500, 0} gives x from mapX-550 to mapX-450 and y from mapY-50 to
            // mapY+50.
            int[] o = i < offsets.length ? offsets[i] : new int[]{100000, 100000};
            boxes[4 * i] = at.mapX + o[0] - 50;
            boxes[4 * i + 1] = at.mapY + o[1] - 50;
            boxes[4 * i + 2] = at.mapX + o[0] + 50;
            boxes[4 * i + 3] = at.mapY + o[1] + 50;
        }
        Camera camera = new Camera(0, angle, sector, at, id, false, (char) Camera.typeCamera, new Date(), boxes, lat, lon);
        Cameras.UpdateCamera(camera);
        return camera;
    }

    private static TrapsData at(double lat, double lon, int direction, int speed) {
        Detector.addLocationSample(lat, lon, System.currentTimeMillis(), 0, direction, speed);
        // false selects normal mode; video mode has its own test.
        return Detector.CheckTraps(false);
    }

    @Test
    public void headingMustLieWithinTheTrapsSectorAcross0And360() throws Exception {
        // Angle 10 with sector 30 gives the window 340 through 0 to 40, so heading 355 alerts and
        // 50 does not; with no offsets, no sector box is hit for this alert.
        trap(1, LAT, LON, 10, 30, new int[0][]);
        assertEquals(TrapsData.AlertRedYellow, at(LAT, LON, 355, 50).displayCode);
        assertEquals(TrapsData.AlertGreen, at(LAT, LON, 50, 50).displayCode);
        // Drops the trap and both earlier samples, so heading -1, unknown, is judged on its own.
        clear();
        trap(1, LAT, LON, 10, 30, new int[0][]);
        assertEquals("unknown heading", TrapsData.AlertGreen, at(LAT, LON, -1, 50).displayCode);
        clear();
        // A sector of 180 spans the whole circle, so an unknown heading still alerts.
        trap(1, LAT, LON, 10, 180, new int[0][]);
        assertEquals("any heading", TrapsData.AlertRedYellow, at(LAT, LON, -1, 50).displayCode);
    }

    @Test
    public void redSectorBeatsYellowEndsTheScanAndSlowSpeedClearsTheAlert() {
        double west = LON - 500 * METRE;
        trap(1, LAT, LON, 90, 45, new int[][]{{0, 2000}, {-500, 0}});
        // LON + 0.01 is 940 m east, so offset -1440 puts trap 2's first box on west, like trap 1's
        // second box and trap 3 itself.
        trap(2, LAT, LON + 0.01, 90, 45, new int[][]{{-500 - 940, 0}});
        trap(3, LAT, west, 90, 45, new int[0][]);
        // Red with id 2 means a first-box hit outranks trap 1's second-box hit and stops the scan
        // before trap 3, registered later.
        TrapsData alert = at(LAT, west, 90, 50);
        assertEquals(TrapsData.AlertRed, alert.displayCode);
        assertEquals(2, alert.id);
        assertEquals(TrapsData.AlertGreen, at(LAT, west, 90, 9).displayCode);
        Cameras.clearAll();
        trap(1, LAT, LON, 90, 45, new int[][]{{-500, 0}, {-500, 0}});
        assertEquals("first sector hit wins", TrapsData.AlertRed, at(LAT, west, 90, 50).displayCode);
        Cameras.clearAll();
        trap(1, LAT, LON, 90, 45, new int[][]{{0, 2000}, {-500, 0}});
        // With only the second box on west the code is 2, the yellow level.
        assertEquals("yellow", 2, at(LAT, west, 90, 50).displayCode);
    }

    @Test
    public void speedAndHeadingComeFromTheSamplesWhenTheFixHasNone() {
        long now = System.currentTimeMillis();
        // Both fixes carry heading -1 and speed 0, so the samples must supply both: 100 m east in
        // 5 s is 20 m/s, 72 km/h, hence heading 90 and the window 70 to 73.
        Detector.addLocationSample(LAT, LON, now - 5000, 0, -1, 0);
        Detector.addLocationSample(LAT, LON + 100 * METRE, now, 0, -1, 0);
        assertEquals(90, Detector.GetDirection());
        TrapsData data = Detector.CheckTraps(false);
        assertTrue("" + data.speed, data.speed >= 70 && data.speed <= 73);
        // This step is due north, so the expected 45 and 30 can only come from the fix itself.
        Detector.addLocationSample(LAT + 100 * METRE, LON + 100 * METRE, now + 5000, 0, 45, 30);
        assertEquals(45, Detector.GetDirection());
        assertEquals(30, Detector.CheckTraps(false).speed);
    }

    @Test
    public void videoModeProjectsTwoSecondsAheadAndFallsBackToTheLastSample() {
        long now = System.currentTimeMillis();
        // 500 m in 5 s is 100 m/s, which is 360 km/h, the speed both fixes report.
        Detector.addLocationSample(LAT, LON - 500 * METRE, now - 5000, 0, 90, 360);
        Detector.addLocationSample(LAT, LON, now, 0, 90, 360);
        // Two seconds at 100 m/s is 200 m, exactly where this trap sits; normal mode, judged at
        // the current fix, gives no alert.
        trap(1, LAT, LON + 200 * METRE, 90, 45, new int[0][]);
        assertEquals(TrapsData.AlertGreen, Detector.CheckTraps(false).displayCode);
        assertEquals(TrapsData.AlertRedYellow, Detector.CheckTraps(true).displayCode);
        Cameras.clearAll();
        trap(1, LAT, LON, 90, 45, new int[0][]);
        assertEquals(TrapsData.AlertRedYellow, Detector.CheckTraps(true).displayCode);
    }

    @Test
    public void realTransformComesInFftpackOrder() {
        double[] x = new double[8];
        for (int i = 0; i < 8; i++)
            x[i] = 1 + Math.cos(2 * Math.PI * i / 8) + 0.5 * Math.sin(2 * Math.PI * 2 * i / 8) + 0.25 * Math.cos(Math.PI * i);
        // The transform is unnormalised and in place: the constant 1 gives 8 at Re0, the cosine at
        // bin 1 gives N/2 = 4 at Re1, 0.5 sine at bin 2 gives -0.5*4 = -2 at Im2, and 0.25 cos(pi
        // i) gives 0.25*8 = 2 at Re4.
        new RealDoubleFFT(8).ft(x);
        // Re0, Re1, Im1, Re2, Im2, Re3, Im3, Re4
        assertArrayEquals(new double[]{8, 4, 0, 0, -2, 0, 0, 2}, x, 1e-9);
    }

    @Test
    public void gridCoordinatesMatchTheIsraeliTransverseMercator() {
        LinearMap map = new LinearMap();
        LinearMap.gpsToLinear(map, 32.08, 34.78);
        assertEquals(179450, map.mapX);
        assertEquals(665309, map.mapY);
        LinearMap.gpsToLinear(map, 33.2, 35.57);
        assertEquals(253608, map.mapX);
        assertEquals(789496, map.mapY);
        // far from the central meridian the fourth-order northing term counts
        LinearMap.gpsToLinear(map, 40, 40);
        assertEquals(629120, map.mapX);
        assertEquals(1555073, map.mapY);
    }

    @Test
    public void floatMathFollowsJavaMath() {
        assertEquals(1.0, Float.log(Math.E), 1e-9);
        assertEquals(Math.log(0.3), Float.log(0.3), 1e-9);
        assertEquals(Math.log(1000), Float.log(1000), 1e-9);
        assertEquals(Math.E, Float.exp(1), 1e-9);
        assertEquals(Math.exp(-2.5), Float.exp(-2.5), 1e-9);
        assertEquals(81.0, Float.pow(3, 4), 0);
        assertEquals(0.25, Float.pow(2, -2), 0);
        assertEquals(1.41421356, Float.pow(2, 0.5), 1e-8);
        assertEquals(Math.pow(0.99, 0.5), Float.pow(0.99, 0.5), 1e-12);
        for (double x : new double[]{-3, -0.7, -0.2, 0, 0.1, 0.5, 0.99, 1, 4}) {
            assertEquals("atan " + x, Math.atan(x), Float.atan(x), 1e-6);
            // asin and acos are defined only on -1 to 1, so only those inputs check them.
            if (Math.abs(x) <= 1) {
                assertEquals("asin " + x, Math.asin(x), Float.asin(x), 1e-6);
                assertEquals("acos " + x, Math.acos(x), Float.acos(x), 1e-6);
            }
        }
    }

    @Test
    public void photoFileNamesAndPathsSplit() {
        assertTrue(Utils.getFileName().matches("iroadcloud_[0-9a-f]{7,8}\\.JPG"));
        assertEquals("/sd/iRoadCloud/Temp", Utils.getDirectory("/sd/iRoadCloud/Temp/x.JPG"));
        assertEquals("x.JPG", Utils.getFilename("/sd/iRoadCloud/Temp/x.JPG"));
        // A trailing slash gives the directory without it and the whole path as file name; a path
        // with no slash has an empty directory.
        assertEquals("a/b", Utils.getDirectory("a/b/"));
        assertEquals("a/b/", Utils.getFilename("a/b/"));
        assertEquals("", Utils.getDirectory("name"));
        assertEquals("name", Utils.getFilename("name"));
    }

    @Test
    public void updatingATrapReplacesItByIdAndMovesItToTheEnd() {
        Camera first = trap(1, LAT, LON, 0, 45, new int[0][]);
        Camera second = trap(2, LAT, LON, 0, 45, new int[0][]);
        // Reusing id 1 replaces the first trap instead of adding one, so two remain, ordered trap
        // 2 then the newer trap 1.
        Camera newer = trap(1, LAT + 0.1, LON, 0, 45, new int[0][]);
        assertEquals(2, Cameras.total());
        Cameras cameras = new Cameras();
        assertSame(second, cameras.First());
        assertSame(newer, cameras.Next());
        assertNull(cameras.Next());
        assertSame(second, cameras.First());
        assertTrue(first != newer);
    }

    @Test
    public void encryptedTextComesBackThroughHex() throws Exception {
        String cipher = DecEncHandler.encryptString("key", "127.0.0.1:7000 ש");
        // Lowercase hex in whole runs of 32 digits, that is 16-byte blocks; the text ends in a
        // non-ASCII letter that must come back unchanged.
        assertTrue(cipher.matches("([0-9a-f]{32})+"));
        assertEquals("127.0.0.1:7000 ש", DecEncHandler.decryptString("key", cipher));
    }

    @Test
    public void withNoServiceTheManagerAnswersNoAlertAndFarAway() {
        assertEquals(false, LocationServiceManager.isRunning());
        assertEquals(TrapsData.AlertGreen, LocationServiceManager.getLastAlert());
        assertEquals(100000, LocationServiceManager.getDistanceFromCamera(0, 0));
        assertEquals(0, LocationServiceManager.getLastLocationSpeed());
        assertNull(LocationServiceManager.getLastLocationLocation());
    }
}
