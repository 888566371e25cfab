/*
 * Queued event that sets or clears the favorite flag on one group. Its threshold is maxRetries 3,
 * one lower than SetEntryDndTask's 4, so with maxRetries 3 this task proceeds while a DND change
 * posts error 49. After the codec's setEnabled(false) check, a FavoriteRequest with true as its
 * first argument, the group id and the flag is packed with a hex nonce and submitted.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.FavoriteRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class SetFavoriteGroupTask extends EventQueue.Event {
	public final int groupId;
	public final boolean favorite;
	public final ListManager service;

	public SetFavoriteGroupTask(ListManager service, int groupId, boolean favorite) {
		this.service = service;
		this.groupId = groupId;
		this.favorite = favorite;
	}

	@Override
	public void process() {
		AppLog.debug3(8, "LMv2: setFavoriteGroup: gid=", groupId, " state=", favorite);
		if (service.maxRetries < 3) {
			service.handlerLM.postError(49, null);
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		WebserviceRequest request = new WebserviceRequest(new FavoriteRequest(true, groupId, favorite),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
