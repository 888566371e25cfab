/*
 * Produces a new ConversationUiViewModel on every get call, taking one value from each of its four
 * providers at that moment. The view model's constructor reads the connection configuration, so
 * the user id it uses is the one present when get runs, not when this factory was built.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.chat.ContactResolver;
import com.milalia.eptt.android.domain.ContactListUseCase;
import javax.inject.Provider;

public final class ConversationUiViewModelFactory implements Provider {
    public final Provider<ConnectionFacade> commonUseCaseProvider;
    public final Provider<GroupDndUseCase> groupUseCaseProvider;
    public final Provider<ContactListUseCase> contactListUseCaseProvider;
    public final Provider<ContactResolver> messContactUseCaseProvider;

    public ConversationUiViewModelFactory(Provider<ConnectionFacade> commonUseCaseProvider, Provider<GroupDndUseCase> groupUseCaseProvider, Provider<ContactListUseCase> contactListUseCaseProvider, Provider<ContactResolver> messContactUseCaseProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.messContactUseCaseProvider = messContactUseCaseProvider;
    }

    @Override
    public Object get() {
        // Provider calls run left to right, in the order of the view model constructor's
        // parameters.
        return new ConversationUiViewModel(this.commonUseCaseProvider.get(), this.groupUseCaseProvider.get(), this.contactListUseCaseProvider.get(), this.messContactUseCaseProvider.get());
    }
}
