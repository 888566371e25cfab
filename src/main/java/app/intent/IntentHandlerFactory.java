/*
 * Provider creating a new IntentHandler on each get; Holder keeps one shared factory instance.
 */
package app.intent;

import javax.inject.Provider;

public final class IntentHandlerFactory implements Provider {

    @Override
    public Object get() {
        return new IntentHandler();
    }


    public static final class Holder {
        public static final IntentHandlerFactory INSTANCE = new IntentHandlerFactory();
    }
}
