/*
 * Queued event that sends a removeGroup request for one group id, built the same way as the hide
 * and delete group tasks. process() requires allowRetry, then a true result from the codec's
 * setEnabled(false); each failure posts to handlerLM and returns. Otherwise the GroupRequest is
 * paired with a hex nonce, packed and submitted under transaction id 4096.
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

public class RemoveGroupTask extends EventQueue.Event {
	public final GroupList.Entry group;
	public final ListManager service;

	public RemoveGroupTask(ListManager service, GroupList.Entry group) {
		this.service = service;
		this.group = group;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: removeGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "removeGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// Only group.id goes into the request; groupType is not consulted here, so type 6 groups
		// pass through.
		WebserviceRequest request = new WebserviceRequest(new GroupRequest("removeGroup", group.id),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
