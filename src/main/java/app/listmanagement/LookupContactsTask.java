/*
 * Queued event that fetches details for a list of contact ids and passes a caller-supplied token
 * along. Unlike the other list tasks, it checks no service flag or codec state before sending. It
 * unboxes the ids, Base64-encodes the token, wraps both in a GetContactInfoRequest with a hex
 * nonce and submits it as transaction 4098.
 */
package app.listmanagement;

import android.util.Base64;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.GetContactInfoRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

import java.util.ArrayList;

public class LookupContactsTask extends EventQueue.Event {
	public final ArrayList<Integer> contactIds;
	public final ListManager service;
	public final byte[] token;

	public LookupContactsTask(ListManager service, ArrayList<Integer> contacts, byte[] token) {
		this.service = service;
		this.contactIds = contacts;
		this.token = token;
	}

	@Override
	public void process() {
		AppLog.debug0(8, "LMv2: lookupContacts");
		// Each Integer is unboxed, so a null element throws; ids {4, 11} become {4, 11}.
		int mUsers[] = new int[contactIds.size()];
		for (int i = 0; i < mUsers.length; i++) {
			mUsers[i] = contactIds.get(i);
		}

		// URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks; padding
		// stays, so a 4-byte token encodes to 8 characters.
		String base64Token = Base64.encodeToString(token, Base64.URL_SAFE | Base64.NO_WRAP);
		// Only the token length is logged; the value is replaced by a fixed placeholder.
		AppLog.debug3(8, "LMv2: token bytes=", token.length, ", token=", "<hidden>");


		WebserviceRequest request = new WebserviceRequest(new GetContactInfoRequest(mUsers, base64Token),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4098;
		service.transport.submit(transaction);
	}
}
