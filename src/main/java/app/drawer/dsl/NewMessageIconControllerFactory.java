/*
 * Provider that builds a new NewMessageIconController on every get. It pulls the facade, listener
 * use case and icon manager from their providers at that moment.
 */
package app.drawer.dsl;

import app.call.ConnectionFacade;
import app.call.ListenerUseCase;

import com.milalia.eptt.android.managers.NewMessageIconManager;

import javax.inject.Provider;

public final class NewMessageIconControllerFactory implements Provider<NewMessageIconController> {
    public final Provider<ConnectionFacade> ecuCProvider;
    public final Provider<ListenerUseCase> listenerUseCaseProvider;
    public final Provider<NewMessageIconManager> messageIconManagerProvider;

    public NewMessageIconControllerFactory(Provider<ConnectionFacade> ecuCProvider,
                                    Provider<ListenerUseCase> listenerUseCaseProvider,
                                    Provider<NewMessageIconManager> messageIconManagerProvider) {
        this.ecuCProvider = ecuCProvider;
        this.listenerUseCaseProvider = listenerUseCaseProvider;
        this.messageIconManagerProvider = messageIconManagerProvider;
    }

    @Override
    public NewMessageIconController get() {
        ConnectionFacade eCC = this.ecuCProvider.get();
        ListenerUseCase listenerUseCase = this.listenerUseCaseProvider.get();
        NewMessageIconManager messageIconManager = this.messageIconManagerProvider.get();
        // The icon manager passed here is the one the controller registers as a message listener
        // when messaging is reported as supported.
        return new NewMessageIconController(eCC, listenerUseCase, messageIconManager);
    }
}
