package app.intent;

import w0.a.a_2;

/**
 * Builds a new IntentHandler for each get(), without a callback set.
 */
public final class IntentHandlerFactory implements a_2 {

    @Override
    public Object get() {
        return new IntentHandler();
    }


    public static final class Holder {
        public static final IntentHandlerFactory INSTANCE = new IntentHandlerFactory();
    }
}
