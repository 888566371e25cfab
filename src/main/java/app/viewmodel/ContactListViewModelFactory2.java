package app.viewmodel;

import app.call.ConnectionFacade;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.android.viewmodel.ContactListViewModel;
import w0.a.a_2;

/**
 * Provider producing a new ContactListViewModel per get() from three providers.
 */
public final class ContactListViewModelFactory2 implements a_2 {
    public final a_2<ContactListUseCase> contactListUseCaseProvider;
    public final a_2<ChannelListUseCase> channelListUseCaseProvider;
    public final a_2<ConnectionFacade> commonUseCaseProvider;

    public ContactListViewModelFactory2(a_2<ContactListUseCase> contactListUseCaseProvider, a_2<ChannelListUseCase> channelListUseCaseProvider, a_2<ConnectionFacade> commonUseCaseProvider) {
        this.contactListUseCaseProvider = contactListUseCaseProvider;
        this.channelListUseCaseProvider = channelListUseCaseProvider;
        this.commonUseCaseProvider = commonUseCaseProvider;
    }

    @Override
    public Object get() {
        ContactListUseCase contactListUseCase = this.contactListUseCaseProvider.get();
        ChannelListUseCase channelListUseCase = this.channelListUseCaseProvider.get();
        ConnectionFacade commonUseCase = this.commonUseCaseProvider.get();
        // Positional arguments follow the ContactListViewModel constructor order: contacts,
        // channels, connection.
        return new ContactListViewModel(contactListUseCase, channelListUseCase, commonUseCase);
    }
}
