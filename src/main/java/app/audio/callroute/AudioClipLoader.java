/*
 * Loads bundled PCM clips from the class path as byte arrays, with the two bytes of each 16-bit
 * sample exchanged. loadBeep and loadChannelBeep build a resource path and hand the stream to
 * readPcmSamples, which reads it to the end. Both turn a missing resource or a read error into a
 * null result.
 */
package app.audio.callroute;

import com.milalia.eptt.android.common.audio.ChannelBeepMap;
import com.milalia.eptt.jcommon.Debugger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

public class AudioClipLoader {
    /**
     * Reads the whole stream one byte at a time into a 128000-byte staging buffer, so the stream
     * must hold no more bytes than that; a null stream gives null after a warning.
     */
    public static byte[] readPcmSamples(InputStream stream) throws IOException {
        if (stream == null) {
            Debugger.w("AF", "stream is null");
            return null;
        } else {
            int count = 0;
            byte[] buffer = new byte[128000];
            DataInputStream dataInputStream = new DataInputStream(stream);
            while (true) {
                // count only moves on to next after a byte was read, so at end of stream it equals
                // the number of bytes read.
                int next = count + 1;
                try {
                    buffer[count] = dataInputStream.readByte();
                    count = next;
                } catch (EOFException e) {
                    dataInputStream.close();
                    // The result has exactly count bytes; with an odd count the loop covers count
                    // / 2 pairs and the last byte stays 0.
                    byte[] samples = new byte[count];
                    // Swaps the two bytes of every 16-bit sample.
                    for (int sample = 0; sample < count / 2; sample++) {
                        int low = sample * 2;
                        int high = low + 1;
                        // Example: bytes 0x34, 0x12 give value 0x1234, which is written back as
                        // 0x12, 0x34.
                        int value = ((buffer[high] & 255) << 8) | (buffer[low] & 255);
                        samples[low] = (byte) (value >> 8);
                        samples[high] = (byte) (value & 255);
                    }
                    return samples;
                }
            }
        }
    }

    public static byte[] loadBeep(String fileName) {
        // getResourceAsStream returns null when no such resource exists, which readPcmSamples
        // turns into a null result.
        InputStream resourceAsStream = AudioClipLoader.class.getResourceAsStream("/com/milalia/eptt/android/common/audio/beeps/" + fileName);
        try {
            return readPcmSamples(resourceAsStream);
        } catch (IOException e) {
            Debugger.i("AF", "Could not find beep resource: " + fileName);
            Debugger.e("AF", "loadClip threw up: ", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] loadChannelBeep(String fileName, String language) {
        InputStream resourceAsStream = null;
        // Only names found among the values of ChannelBeepMap are looked up; any other name leaves
        // the stream null and the method returns null.
        if (new ChannelBeepMap().containsValue(fileName)) {
            StringBuilder path = new StringBuilder("/com/milalia/eptt/android/common/audio/beeps/channels/");
            HashSet hashSet = new HashSet(Arrays.asList(new String[]{"en", "es"}));
            // Any language other than en or es, null included, falls back to en.
            if (!hashSet.contains(language)) {
                language = "en";
            }
            path.append(language).append("/").append(fileName);
            resourceAsStream = AudioClipLoader.class.getResourceAsStream(path.toString());
        }
        try {
            return readPcmSamples(resourceAsStream);
        } catch (IOException e) {
            Debugger.i("AF", "Could not find beep resource: " + fileName);
            Debugger.e("AF", "loadClip threw up: ", e);
            e.printStackTrace();
            return null;
        }
    }

    public static String[] getBeepFileNames() {
        // Builds a fresh array of 20 names on each call: twelve clips plus eight variants ending
        // in -nb.
        return new String[]{"call-start.pcm", "floor-deny.pcm", "floor-taken.pcm", "floor-revoke.pcm", "floor-idle.pcm", "floor-grant.pcm", "call-lost.pcm", "new-msg.pcm", "busy-bonk.pcm", "language_select_mode.pcm", "klaxon.pcm", "bloop.pcm", "call-start-nb.pcm", "floor-deny-nb.pcm", "floor-taken-nb.pcm", "floor-revoke-nb.pcm", "floor-idle-nb.pcm", "floor-grant-nb.pcm", "klaxon-nb.pcm", "bloop-nb.pcm"};
    }
}
