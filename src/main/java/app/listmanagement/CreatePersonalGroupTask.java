/*
 * Queued event that requests creation of a named group from a set of contacts, sending
 * CreateGroupRequest with true as its first argument. process() posts error 33 when allowRetry is
 * false and error 19 when the codec's setEnabled(false) returns false. Otherwise it builds the id
 * list, adds a hex nonce, packs the request and submits it through the service transport.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.CreateGroupRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class CreatePersonalGroupTask extends EventQueue.Event {
	public final ContactList.Entry[] contacts;
	public final String groupName;
	public final ListManager service;

	public CreatePersonalGroupTask(ListManager service, ContactList.Entry[] contacts, String groupName) {
		this.service = service;
		this.contacts = contacts;
		this.groupName = groupName;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: createPersonalGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "createPersonalGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// contacts may be null: the length then falls back to 0 and the loop never runs, so only
		// groupName and an empty id array go out.
		int[] ids = new int[contacts != null ? contacts.length : 0];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = contacts[i].id;
		}

		WebserviceRequest request = new WebserviceRequest(new CreateGroupRequest(true, groupName, ids),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
