/*
 * Queued event that asks the web service to delete a set of contacts in one request. Like
 * AddContactTask, it checks the service's connected flag rather than allowRetry, then the codec's
 * setEnabled(false) result. The contacts' ids go into a ContactsRequest with a fresh hex nonce,
 * which the parser packs and the transport submits.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class DeleteContactsTask extends EventQueue.Event {
	public final ContactList.Entry[] contacts;
	public final ListManager service;

	public DeleteContactsTask(ListManager service, ContactList.Entry[] contacts) {
		this.service = service;
		this.contacts = contacts;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: deleteContacts");
		if (!service.connected) {
			service.handlerLM.postError(33, "deleteContacts");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// contacts must be non-null; an empty array still sends a deleteContacts request with an
		// empty id list.
		int[] ids = new int[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			ids[i] = contacts[i].id;
		}

		final WebserviceRequest plainTextRequest = new WebserviceRequest(
				new ContactsRequest("deleteContacts", ids), Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		final String encryptedTextRequest = service.parser.packWebserviceRequest(plainTextRequest);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(encryptedTextRequest);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
