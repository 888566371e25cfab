/*
 * getCsvString writes the raw fields in declaration order, with valid first and no unit
 * conversion.
 */
package com.milalia.eptt.core.common;

/**
 * A location fix as carried in the location IEs. Latitude and longitude are degrees x 1e6, speed
 * is in quarter metres per second, timestamp is in epoch seconds. valid says which fields are
 * set.
 */
public class LocationInfo {
    /**
     * The flags are separate bits, so several combine in valid; latitude and longitude both set
     * give 0x03.
     */
    public static final int IS_VALID_LATITUDE = 0x01;
    public static final int IS_VALID_LONGITUDE = 0x02;
    public static final int IS_VALID_ALTITUDE = 0x04;
    public static final int IS_VALID_HEADING = 0x08;
    public static final int IS_VALID_SPEED = 0x10;
    public static final int IS_VALID_ACCURACY = 0x20;

    public int valid;
    public int latitude;
    public int longitude;
    public int altitude;
    public int heading;
    public int speed;
    public int accuracy;
    public int timestamp;

    /**
     * For example, valid 3 with latitude 1500000 produces a string that starts with "3,1500000,";
     * fields not flagged valid are written anyway.
     */
    public String getCsvString() {
        return valid + "," + latitude + "," + longitude + "," + altitude + "," + heading + ","
                + speed + "," + accuracy + "," + timestamp;
    }
}
