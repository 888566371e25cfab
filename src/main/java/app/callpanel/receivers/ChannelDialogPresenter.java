package app.callpanel.receivers;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.model.ESChatChannel;

public final class ChannelDialogPresenter {
	public final ConnectionFacade common;
	public final DialogUseCase dialogUseCase;
	/**
	 * Starts null and is set by the owner; calls through it must check for null.
	 */
	public ChannelDialogListener listener;

	public interface ChannelDialogListener {
		void onChannelClick(ESChatChannel channel);

		void onChannelLongClick(ESChatChannel channel);
	}

	public ChannelDialogPresenter(ConnectionFacade common, DialogUseCase dialogUseCase) {

		this.common = common;
		this.dialogUseCase = dialogUseCase;
	}


}
