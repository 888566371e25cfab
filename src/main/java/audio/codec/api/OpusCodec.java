/*
 * Declares an audio codec contract: an encoder and a decoder, each with init and cleanup calls,
 * that turn PCM shorts into byte packets and back, plus quality, gain and blob inspection queries.
 */
package audio.codec.api;

public interface OpusCodec {

    void init();

    void initEncoder();

    byte[] encode(int exp_num_frames, short[] pcm);

    void cleanupEncoder();

    void initDecoder();

    short[] decode(byte[] packet);

    void cleanupDecoder();

    void setQuality(int quality);

    void setDebugFilter(int debugFilter);

    int getQualityForBlob(byte[] blob, int off);

    int getNumFramesForQuality(int quality);

    int getPcmLen();

    void setDecoderGain(int gain);

    int getNumFrames();

    int getFrameCount(byte[] blob, int off);

    int fillHole(byte[] blob, int off);

    boolean isBlobValid(byte[] blob,int off);
}
