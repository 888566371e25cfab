/*
 * Provider that builds a new ContactListPresenter on each get call, fetching all six collaborators
 * from their providers at that moment.
 */
package app.callpanel.receivers;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;

import javax.inject.Provider;

public final class ContactListPresenterFactory implements Provider<ContactListPresenter> {
	/**
	 * Held as providers rather than instances, so nothing is resolved until get runs.
	 */
	public final Provider<ConnectionFacade> commonProvider;
	public final Provider<ChannelListUseCase> channelListUseCaseProvider;
	public final Provider<ContactListUseCase> contactListUseCaseProvider;
	public final Provider<DefaultCalleeUseCase> defaultCalleeProvider;
	public final Provider<DefaultCalleeController> callManagerProvider;
	public final Provider<DialogUseCase> dialogUseCaseProvider;

	/**
	 * Parameters take the contact list use case before the channel list use case, matching the
	 * presenter constructor rather than the field declaration order.
	 */
	public ContactListPresenterFactory(
			Provider<ConnectionFacade> commonProvider,
			Provider<ContactListUseCase> contactListUseCaseProvider,
			Provider<ChannelListUseCase> channelListUseCaseProvider,
			Provider<DefaultCalleeUseCase> defaultCalleeProvider,
			Provider<DefaultCalleeController> callManagerProvider,
			Provider<DialogUseCase> dialogUseCaseProvider)
	{
		this.commonProvider = commonProvider;
		this.contactListUseCaseProvider = contactListUseCaseProvider;
		this.channelListUseCaseProvider = channelListUseCaseProvider;
		this.defaultCalleeProvider = defaultCalleeProvider;
		this.callManagerProvider = callManagerProvider;
		this.dialogUseCaseProvider = dialogUseCaseProvider;
	}

	@Override
	public ContactListPresenter get() {
		// Each call asks every provider again, so whether presenters share collaborators depends
		// on the providers, not on this factory.
		return new ContactListPresenter(
				commonProvider.get(),
				contactListUseCaseProvider.get(),
				channelListUseCaseProvider.get(),
				defaultCalleeProvider.get(),
				callManagerProvider.get(),
				dialogUseCaseProvider.get()
		);
	}
}
