package app.call;

import javax.inject.Provider;

/**
 * A creator is used for generating instances of NoOpValue.
 */
public final class NoOpProvider implements Provider {

    /**
     * Each call returns a fresh, empty NoOpValue.
     */
    @Override
    public Object get() {
        return new NoOpValue();
    }

    /**
     * Shared stateless provider instance.
     */
    public static final class SingletonHolder {
        public static final NoOpProvider INSTANCE = new NoOpProvider();
    }
}
