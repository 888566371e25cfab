/*
 * Queued event that asks the list-management web service to add one contact by id. process()
 * checks the service's connected flag and the codec's setEnabled(false) result. It then wraps a
 * ContactsRequest with a fresh hex nonce, packs it through the service parser and submits it as a
 * WebserviceTransaction. A failed check posts an error to handlerLM and sends nothing.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.webservice.ContactsRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class AddContactTask extends EventQueue.Event {
	public final ListManagementResponse.LmEntry entry;
	public final ListManager service;

	public AddContactTask(ListManager service, ListManagementResponse.LmEntry entry) {
		this.service = service;
		this.entry = entry;
	}

	@Override
	public void process() {
		AppLog.debug1(32, "LMv2: addContact: ", entry.name);
		// The contact tasks check connected, while the group tasks check allowRetry; both post
		// error 33 tagged with the operation name.
		if (!service.connected) {
			service.handlerLM.postError(33, "addContact");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		final WebserviceRequest plainTextRequest = new WebserviceRequest(
				new ContactsRequest("addContacts", new int[] { entry.id }), Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		final String encryptedTextRequest = service.parser.packWebserviceRequest(plainTextRequest);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(encryptedTextRequest);
		// 4096 is shared by the add, delete, create, hide, remove and favorite tasks; search,
		// lookup and DND use 4097, 4098 and 4099.
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
