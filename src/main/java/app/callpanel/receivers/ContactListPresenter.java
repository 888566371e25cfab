/*
 * Handles the contact list's context menu in two steps that must run in order. First
 * populateContextMenu records the pressed contact and the current selection and fills the menu.
 * Then contextMenuSelected acts on the picked item using that stored state. Single-contact actions
 * use the pressed entry, while messaging, map and removal use the selection, with the pressed
 * entry added if it is missing. Results go back through the optional view, the dialog use case,
 * the default callee use case or, for alert calls, the bound call service.
 */
package app.callpanel.receivers;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.core.common.ContactList;

import java.util.ArrayList;

import android.view.ContextMenu;
import android.view.MenuItem;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.contextmenus.ContactListContextMenuKt;
import com.milalia.eptt.android.service.ESChatCallManager;
import app.audio.routing.ServiceBinder;
import app.presenter.menu.contextmenu.ESChatContextMenu;

public final class ContactListPresenter {
	public final ConnectionFacade common;
	public ContactListView view;
	public final ContactListUseCase contactListUseCase;
	public final ChannelListUseCase channels;
	/**
	 * Starts as an empty entry so contextMenuSelected can read its id before any menu was
	 * populated.
	 */
	public ContactList.Entry selectedEntry;
	/**
	 * Holds a copy of the selection passed to populateContextMenu and starts empty.
	 */
	public ArrayList<ContactList.Entry> entries;
	public final DefaultCalleeUseCase defaultCallee;
	public final DefaultCalleeController callManager;
	public final DialogUseCase ucDialog;

	public interface ContactListView {
		void showContact(ContactList.Entry entry);

		void removeContacts(ContactList.Entry[] entry);

		void onDefaultCalleeUpdated(ContactList.Entry entry);

		void showContactsToMessage(ArrayList<ContactList.Entry> entries);

		void showContacts(ArrayList<ContactList.Entry> entries);
	}

	public ContactListPresenter(
			ConnectionFacade common,
			ContactListUseCase contactListUseCase,
			ChannelListUseCase channels,
			DefaultCalleeUseCase defaultCallee,
			DefaultCalleeController callManager,
			DialogUseCase ucDialog)
	{
		this.common = common;
		this.contactListUseCase = contactListUseCase;
		this.channels = channels;
		this.defaultCallee = defaultCallee;
		this.callManager = callManager;
		this.ucDialog = ucDialog;
		this.selectedEntry = new ContactList.Entry();
		entries = new ArrayList<>();
	}

	/**
	 * Keeps the pressed contact and the selection, then adds the shown items of the contact menu
	 * to context menu group 1.
	 */
	public final void populateContextMenu(ContextMenu menu, ContactList.Entry contact, ArrayList<ContactList.Entry> others, boolean isSearchResult) {
		selectedEntry = contact;
		// Copied so later changes to the caller's list do not change what the chosen action works
		// on.
		entries = new ArrayList<>(others);
		// The menu builder decides which items apply, and only those marked show are added, each
		// with order 0.
		for (ESChatContextMenu item : ContactListContextMenuKt.contactListContextMenu(common, defaultCallee, channels, contact, others, isSearchResult).items) {
			if (item.show) {
				menu.add(1, item.id, 0, item.title);
			}
		}
	}

	/**
	 * Runs the contact menu item on the pressed contact, or on the whole selection for messages,
	 * map, and removal.
	 */
	public final void contextMenuSelected(MenuItem item) {
		// Works on a copy so adding the pressed contact leaves the stored selection unchanged. For
		// example, selection ids {4, 7} with pressed contact 9 gives {4, 7, 9}, while pressed
		// contact 7 leaves {4, 7}.
		ArrayList<ContactList.Entry> selection = new ArrayList<>(entries);
		boolean listed = false;
		for (ContactList.Entry entry : selection) {
			// Matches by id rather than equals, so a different object for the same contact still
			// counts as listed.
			if (entry.id == selectedEntry.id) listed = true;
		}
		if (!listed) selection.add(selectedEntry);
		int id = item.getItemId();
		if (id == R.id.contact_info) {
			if (view != null) view.showContact(selectedEntry);
		} else if (id == R.id.alert_call) {
			// Call mode 1 is the alert call
			ServiceBinder binder = ESChatServiceConnection.bound ? ESChatServiceConnection.service : null;
			// The alert call starts only when the service is bound and its core exists; otherwise
			// the item does nothing.
			if (binder != null && binder.service.core != null) {
				ESChatCallManager manager = binder.service.core.callManager;
				manager.startEntryCall(1, selectedEntry);
			}
		} else if (id == R.id.send_message) {
			if (view != null) view.showContactsToMessage(selection);
		} else if (id == R.id.show_on_map) {
			if (view != null) view.showContacts(selection);
		} else if (id == R.id.block_calls) {
			// Passes the opposite of the current blocked flag, so the dialog offers to unblock a
			// blocked contact and to block an unblocked one.
			ucDialog.showBlockContactDialog(selectedEntry, !selectedEntry.blocked);
		} else if (id == R.id.remove_contact) {
			if (view != null) view.removeContacts(selection.toArray(new ContactList.Entry[0]));
		} else if (id == R.id.set_default_callee) {
			defaultCallee.setDefaultCallee(selectedEntry);
			if (view != null) view.onDefaultCalleeUpdated(selectedEntry);
		} else if (id == R.id.remove_default_callee) {
			defaultCallee.setDefaultCallee(null);
			// The view still receives the pressed entry even though the default callee was
			// cleared.
			if (view != null) view.onDefaultCalleeUpdated(selectedEntry);
		}
	}
}
