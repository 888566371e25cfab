/*
 * Declares reads of flags, ints, shorts, longs and values at a given position, plus a range
 * comparison, a range write and a reset to a position.
 */
package app.call;

public interface ValueChannel {
    int readFlag(long currentLocation);

    int readInt(long currentLocation);

    long readLong(long currentLocation);

    int readShort(long currentLocation);

    int compareRange(long oldPosition, long newPosition);

    long readValue(long currentLocation);

    void reset(long position);

    void writeRange(long previousPosition, long newPosition);
}
