/*
 * Returns a fresh MessageListenerAdapter on every get, while InstanceHolder keeps one shared
 * instance of this provider.
 */
package app.chat;

import javax.inject.Provider;

public final class MessageListenerAdapterProvider implements Provider {

    @Override
    public Object get() {
        return new MessageListenerAdapter();
    }

    public static final class InstanceHolder {
        public static final MessageListenerAdapterProvider instance = new MessageListenerAdapterProvider();
    }
}
