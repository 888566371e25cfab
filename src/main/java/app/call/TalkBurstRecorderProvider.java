package app.call;

import javax.inject.Provider;

/**
 * A creator is used for generating instances of TalkBurstRecorder.
 */
public final class TalkBurstRecorderProvider implements Provider {

    /**
     * Each call builds a new recorder, which reads service state in its own constructor.
     */
    @Override
    public Object get() {
        return new TalkBurstRecorder();
    }

    /**
     * Shared stateless provider, created when this holder class is first loaded.
     */
    public static final class SingletonHolder {
        public static final TalkBurstRecorderProvider INSTANCE =
                new TalkBurstRecorderProvider();
    }
}
