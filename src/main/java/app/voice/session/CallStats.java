/*
 * Plain mutable holder of int fields, all 0 until the filling code writes them; nothing here
 * checks or computes them.
 */
package app.voice.session;

/**
 * Receive-side voice quality of one floor period: filled by the call controller and the data
 * session, and sent in the VoiceQualityRxReport IE (0x28).
 */
public class CallStats {

    public int statusCode;
    public int statusDetail;
    public int statsKind;
    public int statsAverage;
    public int statsMax;

    public int codec;
    public int framesReceived;
    public int packetsLost;
    public int jitter;
    public int delay;
    public int lossRate;
    public int quality;
}
