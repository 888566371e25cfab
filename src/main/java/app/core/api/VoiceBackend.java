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

        /** Start offset in data buffer. */
        public int start = 0;

        /** Number of samples in data buffer. */
        public int count = 0;

        /** Serial number, taken from nextSerial. */
        public int serial = nextSerial++;

        /** Bitmask used as flags. */
        public int flags = 0;

        @Override
        public PcmSource clone() {
            // Constructing the clone still advances nextSerial, although the clone then takes this
            // source's serial.
            PcmSource theClone = new PcmSource();
            theClone.serial = this.serial;
            theClone.start = this.start;
            theClone.count = this.count;
            // The whole array is copied, not only start to start + count, and an empty array
            // becomes null. flags is not copied and stays 0.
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

        void onTimerData(short[] data);

        void onStart();

        void onStop();

        void onTimerError(int code, String message);


        void onExpired(PcmSource source);

    }


    int getTimerCount();

    void scheduleTimer(PcmSource timer);

    int startTimer(int id, PcmSource timer);

    int stopTimer(PcmSource id, boolean removeItem);

    int cancelTimer(PcmSource timer);


    /** Returns the state of the given timer. */
    int getTimerState(int id);

    /** Returns the configuration of the given timer. */
    int getTimerFlags(int id);

    /** Returns the offset of the given timer. */
    public int getTimerOffset(int id);

    /** Returns the delay of the given timer. */
    public int getTimerDelay(int id);

    /** Returns the period of the given timer. */
    public int getTimerPeriod(int id);

    /** Returns the number of activated timers. */
    int getActiveCount();

    PcmSource getCurrentTimer();

    void setTimerMode(int mode);

    public void addTimerListener(int tag, VoiceObserver listener);

    PcmSource parseTimer(short[] data);

    PcmSource findTimer(int offset, int delay);


}
