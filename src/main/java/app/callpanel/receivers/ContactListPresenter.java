package app.callpanel.receivers;

import app.call.ConnectionFacade;
import app.call.DefaultCalleeController;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.android.domain.channels.ChannelListUseCase;
import com.milalia.eptt.core.common.ContactList;

import java.util.ArrayList;

public final class ContactListPresenter {
	public final ConnectionFacade common;
	public ContactListView view;
	public final ContactListUseCase contactListUseCase;
	public final ChannelListUseCase channels;
	/**
	 * Starts as an empty entry rather than null, so readers need no null check.
	 */
	public ContactList.Entry selectedEntry;
	/**
	 * Starts empty and is replaced or filled by the owner.
	 */
	public ArrayList<ContactList.Entry> entries;
	public final DefaultCalleeUseCase defaultCallee;
	public final DefaultCalleeController callManager;
	public final DialogUseCase ucDialog;

	public interface ContactListView {
		void showContact(ContactList.Entry entry);

		void showContactArray(ContactList.Entry[] entry);

		void showContactUpdate(ContactList.Entry entry);

		void showFavorites(ArrayList<ContactList.Entry> entries);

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
		// Both collections are created here so the presenter never exposes null selection or entry
		// list.
		this.selectedEntry = new ContactList.Entry();
		entries = new ArrayList<>();
	}
}
