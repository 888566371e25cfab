/*
 * Java side of a native Opus codec. It tracks a quality index from 0 to 11, sizes PCM input from
 * two lookup tables, and checks, classifies and builds encoded blobs, while encoding and decoding
 * run in synchronized native methods. A blob is a count byte, then one size byte per frame, then
 * the frame payloads.
 */
package com.milalia.eptt.opus;

import audio.codec.api.OpusCodec;

public class Opus implements OpusCodec {

    private static final int MAX_QUALITY = 11;
    private int quality = MAX_QUALITY;

    /**
     * Both tables are indexed by quality, and entry i gives frames per blob and bytes per frame,
     * so quality 6 means 4 frames of 40 bytes.
     */
    private static final int NUM_FRAMES[] = {8,8,8,7,6,5,4,4,3,2,2,8};
    private static final int FRAME_SIZE[] = {5,10,20,25,30,30,40,50,60,70,80,14};

    private byte[] context;

    /**
     * Values outside 0 to 11 are stored, but they then make the table getters throw
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void setQuality(int quality) {
        this.quality = quality;
        setQualityInternal(quality);
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public int getNumFrames() {
        return NUM_FRAMES[quality];
    }

    @Override
    public int getPcmLen() {
        // Quality 11 uses 160-sample frames and the others use 320, so quality 2 gives 8 x 320 =
        // 2560 samples and quality 11 gives 8 x 160 = 1280.
        return NUM_FRAMES[quality]*(quality!=11?320:160);
    }

    @Override
    public int getNumFramesForQuality(int quality) {
        return NUM_FRAMES[quality];
    }

    @Override
    public boolean isBlobValid(byte[] in, int length) {
        if(in.length < 3) {
            return false;
        }
        int b = in[0];
        boolean found = false;
        for(int i=0; i <= MAX_QUALITY && !found; i++) {
            if(b == NUM_FRAMES[i]) {
                found = true;
            }
        }
        if(!found) {
            return false;
        }
        if(in.length <= b) {
            return false;
        }

        int length_recon = 0;

        for(int i = 1; i <= b; i++) {
            int frame = in[i];

            found = false;
            // Size 1 is accepted besides the table sizes, which lets blobs built by fillHole pass.
            if(frame == 1) {
                found = true;
            }
            for(int j=0; j <= MAX_QUALITY && !found; j++) {
                if(frame == FRAME_SIZE[j]) {
                    found = true;
                }
            }
            if(!found) {
                return false;
            }
            length_recon += frame;
        }
        // Example: count 2 with sizes 70 and 70 needs a length of 1 + 2 + 140 = 143.
        if( (length_recon + b + 1) != length ) {
            return false;
        }
        return true;
    }

    @Override
    public int getFrameCount(byte[] in, int length) {
        if(in.length < 1) { //header minimum
            return 0;
        }
        return (int)in[0];
    }

    @Override
    public int getQualityForBlob(byte[] in, int length) {
        if(in.length < 2) { //header minimum
            return 0;
        }
        int frame_count = in[0];
        int frame_size = in[1];

        // Matches the count and the first frame's size against the same quality entry. Unmatched
        // headers fall back to 0, the same result as a real quality 0 blob.
        for(int i=0; i <= MAX_QUALITY; i++) {
            if(frame_count == NUM_FRAMES[i] && frame_size == FRAME_SIZE[i]) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public int fillHole(byte[] in, int length_lost) {
        // The count is cast to a byte, and the buffer must hold 1 + 2n bytes. For n = 3 it writes
        // 3, 1, 1, 1, 0, 0, 0 and returns 7.
        in[0] = (byte)length_lost;
        int length = 1;
        for(int i=0; i < length_lost; i++) {
            in[i+length]=1;  //one-byte frame sizes
        }
        length += length_lost;

        for(int i=0; i < length_lost; i++) {
            in[i+length]=0;  //zero frame payloads
        }
        length += length_lost;

        return length;

    }

    @Override
    public synchronized native void init();
    @Override
    public synchronized native void initEncoder();
    @Override
    public synchronized native void cleanupEncoder();
    @Override
    public synchronized native byte[] encode(int pcmLen, short[] pcm);
    @Override
    public synchronized native void initDecoder();
    @Override
    public synchronized native void cleanupDecoder();
    @Override
    public synchronized native short[] decode(byte[] encoded);
    @Override
    public synchronized native void setDecoderGain(int gain);

    private synchronized native void setQualityInternal(int quality);

    @Override
    public native void setDebugFilter(int filter);

}
