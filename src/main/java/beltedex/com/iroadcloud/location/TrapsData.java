/*
 * Plain mutable record of one trap-check result: which trap it is, its type, alert level, distance
 * data and map positions, with the alert levels as byte constants.
 */
package beltedex.com.iroadcloud.location;

public class TrapsData {

    public int id = -1;
    public int speed = 0;
    public byte type = -1;
    public int direction = 0;
    public byte displayCode = AlertGreen;
    public int returnCode = 2;
    public int rangeCode = 0;
    public int rangeIndicator = 0;
    public int speedLimit = 0;
    public int cMapX = 0;
    public int cMapY = 0;
    public int mMapX = 0;
    public int mMapY = 0;

    /**
     * Levels rise from 1 to 5. The service treats AlertGreen as no trap and sounds a tone again
     * when the level rises.
     */
    public static final byte AlertGreen = 0x01;
    public static final byte AlertBlue  = 0x02;
    public static final byte AlertYellow  = 0x03;
    public static final byte AlertRed  = 0x04;
    public static final byte AlertRedYellow  = 0x05;

    /**
     * Restores every field to its initializer value, including id -1 and AlertGreen.
     */
    public void Clear()
    {
        id = -1;
        speed = 0;
        type = -1;
        direction = 0;
        displayCode = TrapsData.AlertGreen;
        returnCode = 2;
        rangeCode = 0;
        rangeIndicator = 0;
        speedLimit = 0;
        cMapX = 0;
        cMapY = 0;
        mMapX = 0;
        mMapY = 0;
    }
}
