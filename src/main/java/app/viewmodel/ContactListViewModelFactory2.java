/*
 * Creates a new ContactListViewModel on each get call from three stored providers, resolving them
 * only at that moment and in field order.
 */
package app.viewmodel;

import app.call.ConnectionFacade;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import javax.inject.Provider;

/**
 * Raw Provider, so get returns Object and the caller must cast it.
 */
public final class ContactListViewModelFactory2 implements Provider {
    public final Provider<ContactListUseCase> contactListUseCaseProvider;
    public final Provider<ChannelListUseCase> channelListUseCaseProvider;
    public final Provider<ConnectionFacade> commonUseCaseProvider;

    public ContactListViewModelFactory2(Provider<ContactListUseCase> contactListUseCaseProvider, Provider<ChannelListUseCase> channelListUseCaseProvider, Provider<ConnectionFacade> commonUseCaseProvider) {
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        ContactListUseCase contactListUseCase = this.contactListUseCaseProvider.get();
        ChannelListUseCase channelListUseCase = this.channelListUseCaseProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        // Argument order must follow the ContactListViewModel constructor: contact list use case,
        // channel list use case, then the connection facade.
        return new ContactListViewModel(contactListUseCase, channelListUseCase, commonUseCase);
    }
}
