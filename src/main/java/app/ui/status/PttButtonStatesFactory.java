/*
 * Supplies a new PttButtonStates on every get call; SingletonHolder shares one factory, not one
 * states object.
 */
package app.ui.status;

public final class PttButtonStatesFactory implements javax.inject.Provider {
    public static final class SingletonHolder {
        public static final PttButtonStatesFactory INSTANCE = new PttButtonStatesFactory();
    }

    @Override
    public Object get() {
        return new PttButtonStates();
    }
}
