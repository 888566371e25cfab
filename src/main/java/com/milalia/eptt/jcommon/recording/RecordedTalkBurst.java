/*
 * Pairs a burst's file identity, the five parts of its name, with data filled in later: key and
 * nonce, its place in the call through index and callFrameStart, the speaker's names, and the
 * originator and error flags.
 */
package com.milalia.eptt.jcommon.recording;

import java.util.Date;

/**
 * One recorded talk burst of a call, as found by RecordedCallPlayer in the recording directory.
 * The file name is "<uuid>-<ts>-<userId>-<globalSequenceStart>-<totalFrames>.opus".
 */
public class RecordedTalkBurst {
    public String uuid;
    /** Start time in epoch seconds. */
    public long ts;
    public Date timestamp;
    public int userId;
    public int globalSequenceStart;
    public int totalFrames;
    public byte[] key;
    public byte[] nonce;
    public int index;
    /** Frames of all earlier bursts of the call. */
    public int callFrameStart;
    public String username;
    public String firstName;
    public String lastName;
    public boolean isOriginator = false;
    public boolean error = false;

    /**
     * Joins the five parts with hyphens, so uuid "a", ts 100, userId 7, globalSequenceStart 0 and
     * totalFrames 50 give "a-100-7-0-50.opus".
     */
    public String getFilename() {
        return uuid + "-" + ts + "-" + userId + "-" + globalSequenceStart + "-" + totalFrames + ".opus";
    }

    /**
     * Bursts are equal when they name the same file, so a re-read list matches the playing burst.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof RecordedTalkBurst && getFilename().equals(((RecordedTalkBurst) o).getFilename());
    }

    /**
     * The five name parts are public and mutable, so changing one after the burst is put in a hash
     * set or map changes its hash, and the set or map can no longer find it.
     */
    @Override
    public int hashCode() {
        return getFilename().hashCode();
    }
}
