/*
 * Queued event that asks the web service to create a named group holding the given contacts. After
 * the allowRetry and codec setEnabled(false) checks, it collects the contact ids and sends a
 * CreateGroupRequest whose first argument is false; CreatePersonalGroupTask passes true. The
 * request is paired with a fresh hex nonce, packed by the service parser and submitted as a
 * WebserviceTransaction.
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

public class CreateMemberGroupTask extends EventQueue.Event {
	public final ContactList.Entry[] contacts;
	public final String groupName;
	public final ListManager service;

	public CreateMemberGroupTask(ListManager service, ContactList.Entry[] contacts, String groupName) {
		this.service = service;
		this.contacts = contacts;
		this.groupName = groupName;
	}
	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: createMemberGroup");
		if (!service.allowRetry) {
			service.handlerLM.postError(33, "createMemberGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// A null contacts array becomes an empty id array, so the group is requested with no
		// members instead of failing; two contacts with ids 3 and 9 give {3, 9}.
		int[] ids = new int[contacts != null ? contacts.length : 0];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = contacts[i].id;
		}

		final WebserviceRequest plainTextRequest = new WebserviceRequest(new CreateGroupRequest(false, groupName, ids),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		final String encryptedTextRequest = service.parser.packWebserviceRequest(plainTextRequest);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(encryptedTextRequest);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
