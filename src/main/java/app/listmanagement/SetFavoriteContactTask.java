/*
 * Queued event that marks one contact as a favorite or clears the mark. process() posts error 49
 * when maxRetries is below 3 and error 19 when the codec's setEnabled(false) returns false.
 * Otherwise it sends a FavoriteRequest with false as its first argument, the contact id and the
 * flag, paired with a hex nonce and submitted as transaction 4096.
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

public class SetFavoriteContactTask extends EventQueue.Event {
	public final int contactId;
	public final boolean favorite;
	public final ListManager service;

	public SetFavoriteContactTask(ListManager service, int contactId, boolean favorite) {
		this.service = service;
		this.contactId = contactId;
		this.favorite = favorite;
	}

	@Override
	public void process() {
		AppLog.debug3(8, "LMv2: setFavoriteContact: uid=", contactId, " state=", favorite);
		if (service.maxRetries < 3) {
			service.handlerLM.postError(49, null);
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// SetFavoriteGroupTask builds the same request with true as the first argument.
		WebserviceRequest request = new WebserviceRequest(new FavoriteRequest(false, contactId, favorite),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
