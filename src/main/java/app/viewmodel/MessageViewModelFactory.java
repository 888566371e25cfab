package app.viewmodel;

import app.call.ConnectionFacade;
import w0.a.a_2;

/**
 * Provider creating a new MessageViewModel per get().
 */
public final class MessageViewModelFactory implements a_2 {
    public final a_2<ConnectionFacade> commonUseCaseProvider;

    public MessageViewModelFactory(a_2<ConnectionFacade> commonUseCaseProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        return new MessageViewModel(this.commonUseCaseProvider.get());
    }
}
