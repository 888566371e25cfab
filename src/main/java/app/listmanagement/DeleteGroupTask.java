/*
 * Queued event that sends a deleteGroup request for a single group id. process() stops with error
 * 33 when allowRetry is false and with error 19 when the codec's setEnabled(false) returns false.
 * Otherwise it wraps a GroupRequest with a hex nonce from the service clock, packs it with the
 * service parser and submits it as a WebserviceTransaction under id 4096.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.GroupRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class DeleteGroupTask extends EventQueue.Event {
	public final GroupList.Entry group;
	public final ListManager service;

	public DeleteGroupTask(ListManager service, GroupList.Entry group) {
		this.service = service;
		this.group = group;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: deleteGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "deleteGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// The request carries only group.id; the nonce is fetched anew for each call rather than
		// stored on the task.
		WebserviceRequest request = new WebserviceRequest(new GroupRequest("deleteGroup", group.id),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
