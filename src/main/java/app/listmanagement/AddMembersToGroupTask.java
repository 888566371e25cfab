/*
 * Queued event that asks the web service to add several contacts to one group. process() rejects
 * the call when allowRetry is false or the group's type is 6, then checks the codec's
 * setEnabled(false) result. It copies the members' ids into an int array and submits a packed
 * addMembersToGroup request with a fresh nonce. Each rejection posts an error to handlerLM and
 * sends nothing.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class AddMembersToGroupTask extends EventQueue.Event {
	public final GroupList.Entry group;
	public final ContactList.Entry[] members;
	public final ListManager service;

	public AddMembersToGroupTask(ListManager service, GroupList.Entry group, ContactList.Entry[] members) {
		this.service = service;
		this.group = group;
		this.members = members;
	}
	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: addMembersToGroup");
		// Type 6 groups take the same error 33 path as a false allowRetry, before the codec is
		// touched.
		if (!service.allowRetry || group.groupType == 6) {
			service.handlerLM.postError(33, "addMembersToGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		// members is read without a null check, so it must be non-null; members with ids 7 and 12
		// give users {7, 12}, in the same order.
		int[] users = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			users[i] = members[i].id;
		}

		final WebserviceRequest plainTextRequest = new WebserviceRequest(new GroupMembersRequest("addMembersToGroup", group.id, users),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		final String encryptedTextRequest = service.parser.packWebserviceRequest(plainTextRequest);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(encryptedTextRequest);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
