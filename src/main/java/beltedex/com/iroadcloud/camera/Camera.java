/*
 * Holds one camera record: speed limit, angle, sector, position as both latitude/longitude and a
 * LinearMap grid point, an id, a type character, a deleted flag, a timestamp and six rectangular
 * sector ranges. Both full constructors copy the scalars and unpack a flat int array into the six
 * ranges, four values per range.
 */
package beltedex.com.iroadcloud.camera;

import java.util.Date;

public class Camera {
    public short speedLimit;
    public short angle;
    public double lat;
    public double lon;
    public short sector;
    public LinearMap location;
    public boolean deleted;
    public short id;
    public char type;
    public Date timestamp;
    /**
     * Always six slots; the full constructors fill each with a new range, while the no-argument
     * constructor leaves all six null.
     */
    public CameraSectorRange[] cameraSectorRange = new CameraSectorRange[6];

    public static final int typeCamera = 3;
    public static final int typeGun = 4;
    public static final int typePolice = 5;

    /**
     * Narrowing casts keep only the low 16 bits, so an argument outside the short range wraps,
     * e.g. speedLimit 40000 is stored as -25536. camSector needs at least 24 entries; fewer throws
     * ArrayIndexOutOfBoundsException, and null throws NullPointerException.
     */
    public Camera(int speedLimit, int angle, int sector, LinearMap location, int id, boolean deleted,
                  char type, Date timestamp, int[] camSector, double lat, double lon) {

        this.speedLimit = (short) speedLimit;
        this.angle = (short) angle;
        this.lat = lat;
        this.lon = lon;
        this.sector = (short) sector;
        this.location = location;
        this.deleted = deleted;
        this.id = (short) id;
        this.type = type;
        this.timestamp = timestamp;
        // camSector holds x, y, w, h for each of the six ranges
        for (int i = 0; i < 6; i++) {
            cameraSectorRange[i] = new CameraSectorRange();
            // Range i reads indices 4i to 4i+3, so range 2 takes camSector[8] through
            // camSector[11].
            cameraSectorRange[i].x = camSector[4 * i];
            cameraSectorRange[i].y = camSector[4 * i + 1];
            cameraSectorRange[i].w = camSector[4 * i + 2];
            cameraSectorRange[i].h = camSector[4 * i + 3];
        }

    }


    /**
     * Same as the int constructor but without casts; the same 24-entry rule holds for camSector.
     */
    public Camera(short speedLimit, short angle, short sector, LinearMap location, short id, boolean deleted,
                  char type, Date timestamp, int[] camSector, double lat, double lon) {
        this.speedLimit = speedLimit;
        this.angle = angle;
        this.sector = sector;
        this.lat = lat;
        this.lon = lon;
        this.location = location;
        this.deleted = deleted;
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        for (int i = 0; i < 6; i++) {
            cameraSectorRange[i] = new CameraSectorRange();
            cameraSectorRange[i].x = camSector[4 * i];
            cameraSectorRange[i].y = camSector[4 * i + 1];
            cameraSectorRange[i].w = camSector[4 * i + 2];
            cameraSectorRange[i].h = camSector[4 * i + 3];
        }


    }

    public Camera() {
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing Camera; its package-private
     * constructor limits creation to this package.
     */
    public class CameraSectorRange {
        public int x;
        public int y;
        public int w;
        public int h;

        CameraSectorRange() {
        }
    }
}
