/*
 * Queued event that blocks or unblocks one contact or group. process() requires maxRetries of at
 * least 4 and posts error 49 otherwise. It picks the request type from the entry's class and the
 * verb from the boolean state. Unlike most tasks here, it skips the codec setEnabled(false) check,
 * and the request goes out with a hex nonce as transaction 4099.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.BlockContactsRequest;
import com.milalia.eptt.core.webservice.BlockGroupsRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class SetEntryDndTask extends EventQueue.Event {
	public final DndState dndState;
	public final ListManager service;

	public SetEntryDndTask(ListManager service, DndState dndState) {
		this.service = service;
		this.dndState = dndState;
	}

	@Override
	public void process() {
		// dndState and its entry are dereferenced by this log call, before any check, so both must
		// be non-null.
		AppLog.debug3(8, "LMv2: setEntryDnd, id=", dndState.entry.id, ", state=", dndState.state);
		if (service.maxRetries < 4) {
			service.handlerLM.postError(49, null);
			return;
		}

		int[] entries = new int[1];
		entries[0] = dndState.entry.id;

		WebserviceRequest.Request request = null;
		// A ContactList.Entry with state true sends blockContacts; any other entry type with state
		// false sends unblockGroups.
		if (dndState.entry instanceof ContactList.Entry) {
			request = new BlockContactsRequest(dndState.state ? "blockContacts" : "unblockContacts", entries);
		} else {
			request = new BlockGroupsRequest(dndState.state ? "blockGroups" : "unblockGroups", entries);
		}

		WebserviceRequest incomingRequest = new WebserviceRequest(request,
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(incomingRequest);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4099;

		service.transport.submit(transaction);
	}
}
