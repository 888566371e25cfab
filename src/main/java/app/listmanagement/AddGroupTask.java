/*
 * Queued event that sends an addGroup request for one list entry's id. process() requires the
 * service's allowRetry flag and a true result from setEnabled(false) on the codec, and posts error
 * 33 or 19 to handlerLM otherwise. It then pairs a GroupRequest with a per-request hex nonce,
 * packs it with the service parser and submits the result as a WebserviceTransaction.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class AddGroupTask extends EventQueue.Event {
	public final ListManagementResponse.LmEntry entry;
	public final ListManager service;

	public AddGroupTask(ListManager service, ListManagementResponse.LmEntry entry) {
		this.service = service;
		this.entry = entry;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: addGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "addGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// Only entry.id is sent; the entry's other fields play no part in the request.
		WebserviceRequest request = new WebserviceRequest(new GroupRequest("addGroup", entry.id),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
