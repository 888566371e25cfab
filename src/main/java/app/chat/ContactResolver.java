/*
 * Declares how message receivers, or call participants, are turned into the matching contact-list
 * entries.
 */
package app.chat;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;

public interface ContactResolver {

    ArrayList<ContactList.Entry> resolveReceivers(MessageReceiver[] messageReceivers);

    ArrayList<ContactList.Entry> resolveParticipants(Participant[] messageReceivers);
}
