/*
 * Queued event that sends a hideGroup request for one group id. It has the same shape as
 * DeleteGroupTask and RemoveGroupTask and differs only in the action name passed to GroupRequest.
 * allowRetry and the codec's setEnabled(false) result gate the call, errors go to handlerLM, and
 * the packed request with its hex nonce is submitted as a WebserviceTransaction.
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

public class HideGroupTask extends EventQueue.Event {
	public final GroupList.Entry group;
	public final ListManager service;

	public HideGroupTask(ListManager service, GroupList.Entry group) {
		this.service = service;
		this.group = group;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: hideGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "hideGroup");
			return;
		}

		// Failing this check posts error 19 with no detail string and returns before any nonce is
		// taken from the clock.
		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		WebserviceRequest request = new WebserviceRequest(new GroupRequest("hideGroup", group.id),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
