/*
 * Returns a new MessageViewModel on every get call, built with a fresh lookup from the connection
 * facade provider.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import javax.inject.Provider;

public final class MessageViewModelFactory implements Provider {
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public MessageViewModelFactory(Provider<ConnectionFacade> commonUseCaseProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new MessageViewModel(this.commonUseCaseProvider.get());
    }
}
