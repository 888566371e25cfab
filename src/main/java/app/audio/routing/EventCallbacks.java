/*
 * Abstract callback base for status, audio frame, packet, metric, stall tick and error events. No
 * method is abstract, so a caller may invoke any callback on any subclass without checking what it
 * supports.
 */
package app.audio.routing;

import app.base.PttMetaData;

/**
 * Callbacks with empty default bodies; subclasses override the ones they need.
 */
public abstract class EventCallbacks {
    public void onStatus(int opcode, int length, int subcode) {
    }

    public void onState(PttMetaData state) {
    }

    public void onFrame(long msTimestamp, int audioBytes, long channelHandle, int frameIndex) {
    }

    public void onPacket(long packetNum, long packetDelta, int frameNum, int frameDelta, int payloadLength) {
    }

    public void onBatch(long value, long[] frames) {
    }

    public void onMetrics(long first, long second, long third, int fourth) {
    }

    public void onTick(long msStallDuration) {
    }

    public void onError(int code, String msg) {
    }
}
