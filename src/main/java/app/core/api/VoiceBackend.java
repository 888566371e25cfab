package app.core.api;

public interface VoiceBackend {

    class PcmSource {

        /**
         * Every new PcmSource, clones included, takes this value and advances it; the counter is
         * not synchronized.
         */
        public static int nextSerial;

        /** PCM buffer. */
        public byte[] data = null;

        /** Number of zero bytes after length that pad data to a 16-byte block. */
        public int pad = 0;

        /** Number of bytes of voice data in data buffer. */
        public int length = 0;

        /** Serial number, taken from nextSerial. */
        public int serial = nextSerial++;

        /** Number of voice frames in data, as counted by the back end. */
        public int stamp = 0;

        @Override
        public PcmSource clone() {
            // Constructing the clone still advances nextSerial, although the clone then takes this
            // source's serial.
            PcmSource theClone = new PcmSource();
            theClone.serial = this.serial;
            theClone.pad = this.pad;
            theClone.length = this.length;
            // The whole array is copied, not only length + pad bytes, and an empty array
            // becomes null. stamp is not copied and stays 0.
            if (this.data != null && this.data.length > 0) {
                theClone.data = new byte[this.data.length];
                System.arraycopy(this.data, 0, theClone.data, 0, this.data.length);
            } else {
                theClone.data = null;
            }
            return theClone;
        }
    }

    /**
     * Observer of the voice backend.
     */
    interface VoiceObserver {

        void onPcmData(short[] data);

        void onRecordStopped();

        void flush();

        void onRecordError(int code, String message);


        void onPacket(PcmSource source);

    }


    int getFramesPerPacket();

    void releaseBlob(PcmSource blob);

    int queueBlob(int index, PcmSource blob);

    /** Returns the number of frames in blob; with silenceCheck an invalid blob counts 0. */
    int stampBlob(PcmSource blob, boolean silenceCheck);

    /** Returns the payload type for the quality blob was encoded at. */
    int blobSeq(PcmSource blob);


    /** Returns the record state of the given call: 1 while recording, 2 while playing. */
    int getMode(int index);

    /** Starts recording for the given call. */
    int startRecording(int index);

    /** Stops recording for the given call. */
    public int stopRecording(int index);

    /** Starts playback for the given call. */
    public int startPlayback(int index);

    /** Stops playback for the given call. */
    public int stopPlayback(int index);

    /** Returns the payload type for the current quality. */
    int nextVoiceSeq();

    PcmSource obtainBlob();

    void cleanupCall(int index);

    public void setObserver(int index, VoiceObserver observer);

    PcmSource encodeBlob(short[] data);

    PcmSource obtainFillBlob(int index, int fillBytes);


}
