/*
 * Queued event that runs a contact or group search on the web service. process() applies three
 * checks in order: a state check that depends on the search kind, a no-spaces rule when maxRetries
 * is below 3, and the codec's setEnabled(false) result. A query that passes goes out as a
 * SearchRequest with a hex nonce under transaction id 4097.
 */
package app.listmanagement;

import app.eventqueue.EventQueue;
import app.core.api.AppLog;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.webservice.SearchRequest;
import com.milalia.eptt.core.webservice.WebserviceRequest;
import com.milalia.eptt.jcommon.NetworkTransport;
import com.milalia.eptt.jcommon.VoicePrivacyManager;
import transaction.processor.TransactionProcessor;

public class SearchTask extends EventQueue.Event {
	public final boolean groupSearch;
	public final ListManager service;
	public final String query;

	public SearchTask(ListManager service, boolean groupSearch, String query) {
		this.service = service;
		this.groupSearch = groupSearch;
		this.query = query;
	}

	@Override
	public void process() {
		AppLog.debug3(32, "LMv2: search: group=", groupSearch, " value=", query);
		// Contact searches need connected and group searches need allowRetry, matching the checks
		// of the contact and group tasks.
		if ((!groupSearch && !service.connected) || (groupSearch && !service.allowRetry)) {
			service.handlerLM.postError(33, "search");
			return;
		}

		// With maxRetries 2 the query "a b" posts error 59; with maxRetries 3 it passes. A null
		// query skips this rule and is sent as is.
		if (service.maxRetries < 3 && query != null && query.contains(" ")) {
			service.handlerLM.postError(59, "spaces not allowed");
			return;
		}

		if (!((NetworkTransport) service.codec).setEnabled(false)) {
			service.handlerLM.postError(19, null);
			return;
		}

		WebserviceRequest request = new WebserviceRequest(new SearchRequest(groupSearch, this.query),
				Helpers.toHexString(((VoicePrivacyManager) service.clock).getTransactionNonce()));

		String payload = service.parser.packWebserviceRequest(request);

		TransactionProcessor.Transaction transaction = service.new WebserviceTransaction(payload);
		transaction.transactionId = 4097;

		service.transport.submit(transaction);
	}
}
