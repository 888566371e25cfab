package app.viewmodel;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.chat.ContactResolver;
import com.milalia.eptt.android.domain.ContactListUseCase;
import w0.a.a_2;

/**
 * Provider building a new ConversationUiViewModel on each get().
 */
public final class ConversationUiViewModelFactory implements a_2 {
    public final a_2<ConnectionFacade> commonUseCaseProvider;
    public final a_2<GroupDndUseCase> groupUseCaseProvider;
    public final a_2<ContactListUseCase> contactListUseCaseProvider;
    public final a_2<ContactResolver> messContactUseCaseProvider;

    public ConversationUiViewModelFactory(a_2<ConnectionFacade> commonUseCaseProvider, a_2<GroupDndUseCase> groupUseCaseProvider, a_2<ContactListUseCase> contactListUseCaseProvider, a_2<ContactResolver> messContactUseCaseProvider) {
        this.commonUseCaseProvider = commonUseCaseProvider;
        this.groupUseCaseProvider = groupUseCaseProvider;
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.messContactUseCaseProvider = messContactUseCaseProvider;
    }

    @Override
    public Object get() {
        // Order matches the constructor: connection, group, contacts, resolver.
        return new ConversationUiViewModel(this.commonUseCaseProvider.get(), this.groupUseCaseProvider.get(), this.contactListUseCaseProvider.get(), this.messContactUseCaseProvider.get());
    }
}
