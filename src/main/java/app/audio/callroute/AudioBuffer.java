/*
 * Holds audio bytes with the offset and length of the part in use; type is 2 for slices built from
 * an array, and 1 for buffers wrapping a whole PcmSource array with offset 0.
 */
package app.audio.callroute;

import app.core.api.VoiceBackend.PcmSource;

public class AudioBuffer {
    public byte[] data;
    public int length;
    public int offset;
    public int type;

    public AudioBuffer(byte[] data, int offset, int length) {
        this.type = 1;
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.type = 2;
    }

    public AudioBuffer(PcmSource source) {
        this.type = 1;
        this.data = source.data;
        this.length = this.data.length;
    }
}
