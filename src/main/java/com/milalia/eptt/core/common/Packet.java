/*
 * Provides a byte buffer for building and parsing packets. The pack methods append big-endian
 * integers, raw bytes and strings at the write end len, and the unpack methods read them back from
 * the cursor loc, which only moves forward until reset. Writes are bounded by PACKET_SIZE and
 * reads by len. use and unUse keep a synchronized reference count.
 */
package com.milalia.eptt.core.common;

import java.util.Arrays;

public class Packet {
    /**
     * Capacity checked by every pack method; the no-argument constructor allocates exactly this
     * many bytes.
     */
    public static final int PACKET_SIZE = 1500;

    public byte[] data;
    /**
     * Count of valid bytes: the next pack writes at this index, and unpacks stop before it.
     */
    public int len = 0;
    public int pktNum = 0;

    public boolean signed = false;

    /**
     * Read cursor into data; each unpack advances it past what it returned, and reset sets it back
     * to 0.
     */
    public int loc = 0;

    private int useCount = 0;

    public Packet() {
        data = new byte[PACKET_SIZE];
    }

    public Packet(int size) {
        data = new byte[size];
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Packet) {
            Packet p = (Packet)other;
            if (len != p.len) {
                return false;
            }
            if (signed != p.signed) {
                return false;
            }
            return Arrays.equals(data, p.data);
        }
        return false;
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * Writes the low 16 bits high byte first, so 0x1234 becomes 0x12 then 0x34; the bound check
     * runs before any write, so on overflow len is unchanged.
     */
    public void pack16(int s) throws IndexOutOfBoundsException {
        if (len + 2 > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)((s >> 8) & 0xff);
        data[len++] = (byte)(s & 0xff);
    }

    public void pack32(int i) throws IndexOutOfBoundsException {
        if (len + 4 > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)((i >> 24) & 0xff);
        data[len++] = (byte)((i >> 16) & 0xff);
        data[len++] = (byte)((i >> 8) & 0xff);
        data[len++] = (byte)(i & 0xff);
    }

    public void pack8(int c) throws IndexOutOfBoundsException {
        if (len + 1 > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        data[len++] = (byte)(c & 0xff);
    }

    public void packData(byte[] data, int offset, int length) throws IndexOutOfBoundsException {
        if (len + length > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            this.data[len++] = data[offset + i];
        }
    }

    /**
     * Writes exactly length bytes: a longer string is cut off and a shorter one is padded with
     * zeros, so a string that fills the field carries no terminating zero.
     */
    public void packFixedString(String s, int length) throws IndexOutOfBoundsException {
        byte[] sb = Helpers.stringToByteArray(s);
        int i = 0, sLength = sb.length;
        if (len + length > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        while (i < length && i < sLength) {
            data[len++] = sb[i++];
        }
        while (i < length) {
            data[len++] = 0;
            i++;
        }
    }

    /**
     * Appends the string bytes with no terminating zero; unpackString needs one, so the writer
     * must add it, for example with pack8(0).
     */
    public void packString(String s) throws IndexOutOfBoundsException {
        byte[] sb = Helpers.stringToByteArray(s);
        int length = sb.length;
        if (len + length > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            data[len++] = sb[i];
        }
    }

    /**
     * Rewinds only the read cursor; len and data are kept, so the same contents can be parsed
     * again.
     */
    public boolean reset() {
        loc = 0;
        return true;
    }

    public boolean room() {
        return (loc < len);
    }

    /**
     * Undoes one use call; releasing more times than use was called throws with the packet number.
     */
    public synchronized void unUse() throws RuntimeException {
        if (useCount <= 0) {
            throw new RuntimeException("Double Free Packet: " + pktNum);
        }
        useCount--;
    }

    public int unpack16() throws IndexOutOfBoundsException {
        if (loc + 2 > len) {
            throw new IndexOutOfBoundsException();
        }
        // Operands are evaluated left to right, so the first byte read is the high byte: 0x12 0x34
        // gives 0x1234, which is 4660.
        return ((data[loc++] & 0xff) << 8) + (data[loc++] & 0xff);
    }

    public int unpack32() throws IndexOutOfBoundsException {
        if (loc + 4 > len) {
            throw new IndexOutOfBoundsException();
        }
        // Because + binds tighter than <<, each partial sum is shifted by 8 before the next byte
        // is added: bytes 01 02 03 04 give 0x01020304.
        return  ((((data[loc++] & 0xff) << 8) +
                (data[loc++] & 0xff) << 8) +
                (data[loc++] & 0xff) << 8) +
                (data[loc++] & 0xff);
    }

    public int unpack8() throws IndexOutOfBoundsException {
        if (loc + 1 > len) {
            throw new IndexOutOfBoundsException();
        }
        return data[loc++] & 0xff;
    }
    public byte[] unpackData(int length) throws IndexOutOfBoundsException {
        if (loc + length > len) {
            throw new IndexOutOfBoundsException();
        }
        byte[] ret = new byte[length];
        for (int i = 0; i < length; i++) {
            ret[i] = data[loc++];
        }
        return ret;
    }
    public String unpackFixedString(int length) throws IndexOutOfBoundsException {
        int nullLoc = loc;
        if (loc + length > len) {
            throw new IndexOutOfBoundsException();
        }
        // The scan for a zero stays inside the field, so a full field with no terminator yields
        // all length bytes.
        while (nullLoc < loc + length && data[nullLoc] != 0) {
            nullLoc++;
        }
        String ret = Helpers.byteArrayToString(data, loc, nullLoc - loc);
        /* Correct location to start of next element after dealing with NUL */
        loc += length;
        return ret;
    }

    public String unpackString() throws IndexOutOfBoundsException {
        int nullLoc = loc;
        // Searches for a zero anywhere up to len; without one an exception is thrown and loc stays
        // put, otherwise loc moves just past the zero.
        while (nullLoc < len && data[nullLoc] != 0) {
            nullLoc++;
        }
        if (nullLoc >= len) {
            throw new IndexOutOfBoundsException();
        }
        String ret = Helpers.byteArrayToString(data, loc, nullLoc - loc);
        loc = nullLoc + 1;
        return ret;
    }

    public synchronized void use() {
        useCount++;
    }

    /**
     * Works the same as packString, but encodes with the named encoding through Helpers.
     */
    public void packString(String s, String encoding) throws IndexOutOfBoundsException {
        byte[] sb = Helpers.stringToByteArray(s, encoding);
        int length = sb.length;
        if (len + length > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        for (int i = 0; i < length; i++) {
            data[len++] = sb[i];
        }
    }

    /**
     * Follows the same field rules as the single-argument form, decoding with the given encoding.
     */
    public String unpackFixedString(int length, String encoding) throws IndexOutOfBoundsException {
        int nullLoc = loc;
        if (loc + length > len) {
            throw new IndexOutOfBoundsException();
        }
        while (nullLoc < loc + length && data[nullLoc] != 0) {
            nullLoc++;
        }
        String ret = Helpers.byteArrayToString(data, loc, nullLoc - loc, encoding);
        /* Correct location to start of next element after dealing with NUL */
        loc += length;
        return ret;
    }

    public void packFixedString(String s, int length, String encoding)
            throws IndexOutOfBoundsException {
        byte[] sb = Helpers.stringToByteArray(s, encoding);
        int i = 0, sLength = sb.length;
        if (len + length > PACKET_SIZE) {
            throw new IndexOutOfBoundsException();
        }
        while (i < length && i < sLength) {
            data[len++] = sb[i++];
        }
        while (i < length) {
            data[len++] = 0;
            i++;
        }
    }

    public String unpackString(String encoding) throws IndexOutOfBoundsException {
        int nullLoc = loc;
        while (nullLoc < len && data[nullLoc] != 0) {
            nullLoc++;
        }
        if (nullLoc >= len) {
            throw new IndexOutOfBoundsException();
        }
        String ret = Helpers.byteArrayToString(data, loc, nullLoc - loc, encoding);
        loc = nullLoc + 1;
        return ret;
    }
}
