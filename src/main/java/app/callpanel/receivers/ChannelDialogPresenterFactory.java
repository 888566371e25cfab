/*
 * Provider that builds a new ChannelDialogPresenter on each get call, pulling the connection
 * facade and dialog use case from the two injected providers at that moment rather than at
 * construction.
 */
package app.callpanel.receivers;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.domain.DialogUseCase;

import javax.inject.Provider;

public final class ChannelDialogPresenterFactory implements Provider<ChannelDialogPresenter> {
	public final Provider<ConnectionFacade> commonProvider;
	public final Provider<DialogUseCase> dialogUseCaseProvider;

	public ChannelDialogPresenterFactory(
			Provider<ConnectionFacade> commonProvider,
			Provider<DialogUseCase> dialogUseCase)
	{
		this.commonProvider = commonProvider;
		this.dialogUseCaseProvider = dialogUseCase;
	}

	@Override
	public ChannelDialogPresenter get() {
		return new ChannelDialogPresenter(
				commonProvider.get(),
				dialogUseCaseProvider.get()
		);
	}
}
