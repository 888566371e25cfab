/*
 * Builds a new MessageRepo on every get, pulling each of its five dependencies from its own
 * provider at that time.
 */
package app.chat;

import app.call.MessageUseCase;
import app.call.ValueChannel;
import app.dispatch.DispatcherProvider;
import app.tunables.TunableConfig;

import com.milalia.eptt.android.messaging.MessageRepo;

import javax.inject.Provider;

public final class MessageRepoProvider implements Provider {

    public final Provider<MessageListenerAdapter> adapterProvider;
    public final Provider<MessageUseCase> sessionProvider;
    public final Provider<DispatcherProvider> storeProvider;
    public final Provider<ValueChannel> syncProvider;
    public final Provider<TunableConfig> clockProvider;

    public MessageRepoProvider(Provider<MessageListenerAdapter> messageListenerAdapterProvider,
                               Provider<MessageUseCase> sessionProvider,
                               Provider<DispatcherProvider> storeProvider,
                               Provider<ValueChannel> syncProvider,
                               Provider<TunableConfig> clockProvider) {
        this.adapterProvider = messageListenerAdapterProvider;
        this.sessionProvider = sessionProvider;
        this.storeProvider = storeProvider;
        this.syncProvider = syncProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public Object get() {
        // The argument order follows MessageRepo's constructor: listener adapter, message use
        // case, dispatcher provider, value channel, tunable config. Each get asks every wrapped
        // provider again, so whether dependencies are shared depends on those providers.
        return new MessageRepo(adapterProvider.get(), sessionProvider.get(), storeProvider.get(), syncProvider.get(), clockProvider.get());
    }
}
