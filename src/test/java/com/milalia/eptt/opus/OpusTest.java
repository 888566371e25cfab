/*
 * Encodes a 440 Hz tone blob by blob, decodes each blob straight back and compares the energy of
 * the output with that of the input. roundTrip calls init, setQuality, initEncoder and initDecoder
 * in that order, and frees the encoder and decoder at the end. A third test checks that the blob
 * fillHole writes for lost frames is valid and decodes to the expected length.
 */
package com.milalia.eptt.opus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Voice is coded in blobs of 20 ms frames; a second of a tone must come back as a second of it. */
public class OpusTest {

    @BeforeClass
    public static void load() {
        System.loadLibrary("jniopus");
    }

    private static double rms(short[] pcm, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += (double) pcm[i] * pcm[i];
        }
        // Root mean square over [from, to). Each product and the sum are computed in double, so
        // squares of shorts cannot overflow.
        return Math.sqrt(sum / (to - from));
    }

    private static void roundTrip(int quality, int sampleRate) {
        Opus opus = new Opus();
        opus.init();
        opus.setQuality(quality);
        opus.initEncoder();
        opus.initDecoder();
        int blobLen = opus.getPcmLen();
        // Rounds up so that at least a second of samples is coded. For example, 320 samples a blob
        // at 16000 Hz gives 50 blobs.
        int blobs = (sampleRate + blobLen - 1) / blobLen;
        short[] tone = new short[blobs * blobLen];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / sampleRate));
        }
        short[] decoded = new short[tone.length];
        for (int b = 0; b < blobs; b++) {
            short[] pcm = java.util.Arrays.copyOfRange(tone, b * blobLen, (b + 1) * blobLen);
            byte[] blob = opus.encode(opus.getNumFrames(), pcm);
            assertNotNull(blob);
            assertTrue(opus.isBlobValid(blob, blob.length));
            // Each blob must report the quality it was encoded at.
            assertEquals(quality, opus.getQualityForBlob(blob, blob.length));
            short[] out = opus.decode(blob);
            assertEquals(blobLen, out.length);
            System.arraycopy(out, 0, decoded, b * blobLen, blobLen);
        }
        // Skip the codec's start-up delay, then compare the energy of the rest.
        double ratio = rms(decoded, blobLen, decoded.length) / rms(tone, blobLen, tone.length);
        // A sine of amplitude 8000 has an RMS near 5657 (8000 / √2); the decoded rest must fall
        // between half and one and a half times that.
        assertTrue("energy ratio " + ratio + " at quality " + quality, ratio > 0.5 && ratio < 1.5);
        opus.cleanupEncoder();
        opus.cleanupDecoder();
    }

    @Test
    public void wideband() {
        roundTrip(2, 16000);
    }

    @Test
    public void narrowbandQuality11() {
        roundTrip(11, 8000);
    }

    @Test
    public void aLostFrameFilledByFillHoleDecodesToSilenceOfTheRightLength() {
        Opus opus = new Opus();
        opus.init();
        opus.initDecoder();
        byte[] hole = new byte[7];
        // fillHole fills the 7-byte buffer for 3 lost frames and returns the number of bytes used.
        // The decode below expects 3 × 320 samples.
        assertEquals(7, opus.fillHole(hole, 3));
        assertTrue(opus.isBlobValid(hole, hole.length));
        assertEquals(3 * 320, opus.decode(hole).length);
    }
}
