/*
 * Plain mutable holder of int counters and codes, all 0 until the filling code writes them; no
 * logic lives here.
 */
package app.voice.session;

/**
 * Transmit-side voice quality of one floor grant: filled by the call controller and the data
 * session, and sent in the VoiceQualityTxReport IE (0x27).
 */
public class FloorMetrics {

    public int statusCode;
    public int statusDetail;
    public int grantLatencyMillis;
    public int resendCount;

    public int codec;
    public int framesSent;
    public int packetsSent;
    public int bytesSent;
    public int quality;
}
