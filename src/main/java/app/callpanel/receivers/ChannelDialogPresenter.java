/*
 * Turns a chosen channel context menu item into an action. The messaging and map items go to the
 * optional listener. The remove and delete items open a yes/no/cancel dialog whose OK button runs
 * the matching confirmation action. The listener field is public and may be left null, in which
 * case those two items do nothing. The dialog text, the context and the dialog factory all come
 * from the dialog use case.
 */
package app.callpanel.receivers;

import android.content.Context;
import android.view.MenuItem;

import app.call.ConnectionFacade;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ConfirmChannelDeleteAction;
import com.milalia.eptt.android.domain.ConfirmChannelRemovalAction;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.model.ESChatChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ChannelDialogPresenter {
	public final ConnectionFacade common;
	public final DialogUseCase dialogUseCase;
	/**
	 * Set from outside after construction, and each use checks it for null first.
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

	/**
	 * Runs the channel context menu item: messaging and the map go to the listener, removing and
	 * deleting the channel ask for confirmation first.
	 */
	public void onChannelContextMenuSelected(MenuItem item, ESChatChannel channel) {
		int id = item.getItemId();
		if (id == R.id.send_channel_message) {
			if (listener != null) {
				listener.onChannelClick(channel);
			}
		} else if (id == R.id.show_on_map) {
			if (listener != null) {
				listener.onChannelLongClick(channel);
			}
		} else if (id == R.id.remove_channel) {
			// The confirmation action is built now but runs only when the user presses OK in the
			// dialog.
			confirm(R.string.remove_channel, R.string.confirm_remove_channel, channel,
					new ConfirmChannelRemovalAction(dialogUseCase.getContext(), dialogUseCase, channel));
		} else if (id == R.id.delete_channel) {
			confirm(R.string.delete_channel, R.string.confirm_delete_channel, channel,
					new ConfirmChannelDeleteAction(dialogUseCase.getContext(), dialogUseCase, channel));
		}
	}

	/**
	 * Builds the title and message from string resources, filling the channel name into the
	 * message. OK runs the given action, while cancel and the trailing callback both run a no-op.
	 */
	private void confirm(int titleId, int messageId, ESChatChannel channel, Function0<Unit> action) {
		Context context = dialogUseCase.getContext();
		// A shared no-op callback that returns Unit, used for both the cancel button and the last
		// dialog callback.
		Function0<Unit> nothing = () -> Unit.INSTANCE;
		dialogUseCase.getDialogFactory().showYesNoCancelDialog(context.getString(titleId),
				context.getString(messageId, channel.getName()), context.getString(R.string.ok), action,
				context.getString(R.string.cancel), nothing, "TAG_CHANNEL_CONTEXT_MENU", true, nothing);
	}


}
