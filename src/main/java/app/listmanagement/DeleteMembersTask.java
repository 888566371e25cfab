/*
 * Queued event that asks the web service to remove members from a group. It uses the same checks
 * as AddMembersToGroupTask: it refuses when allowRetry is false or the group type is 6, then
 * checks the codec's setEnabled(false) result. Calls that pass send a deleteMembersFromGroup
 * request built from the members' user ids, with a fresh hex nonce, packed and submitted through
 * the service.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.GroupMembersRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class DeleteMembersTask extends EventQueue.Event {
	public final GroupList.Entry group;
	public final GroupMemberList.Entry[] members;
	public final ListManager service;

	public DeleteMembersTask(ListManager service, GroupList.Entry group, GroupMemberList.Entry[] members) {
		this.service = service;
		this.group = group;
		this.members = members;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: deleteMembersFromGroup");
		if (!service.allowRetry || group.groupType == 6) {
			service.handlerLM.postError(33, "deleteMembersFromGroup");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		int[] users = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			// Members here are GroupMemberList entries, so userId is sent rather than an id field;
			// members must be non-null, and user ids 5 and 8 become {5, 8}.
			users[i] = members[i].userId;
		}

		WebserviceRequest request = new WebserviceRequest(new GroupMembersRequest("deleteMembersFromGroup", group.id, users),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4096;

		service.transport.submit(transaction);
	}
}
