/*
 * Resolves user ids to contact entries through one ContactListUseCase, looking each id up with
 * getEntry and keeping only the ids that are found.
 */
package app.chat;

import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.Participant;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

public final class ContactResolverImpl implements ContactResolver {

    public final ContactListUseCase contactListUseCase;

    public ContactResolverImpl(ContactListUseCase contListUsc) {
        Intrinsics.checkNotNullParameter(contListUsc, "contListUsc");
        contactListUseCase = contListUsc;
    }

    @Override
    public ArrayList<ContactList.Entry> resolveReceivers(MessageReceiver[] messRx) {
        Intrinsics.checkNotNullParameter(messRx, "messRx");

        ArrayList<ContactList.Entry> entries = new ArrayList<>();
        for (MessageReceiver mesRx : messRx) {
            ContactList.Entry entry = contactListUseCase.getEntry(mesRx.uid);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    @Override
    public ArrayList<ContactList.Entry> resolveParticipants(Participant[] messRx) {
        Intrinsics.checkNotNullParameter(messRx, "messRx");

        ArrayList<ContactList.Entry> entries = new ArrayList<>();
        for (Participant mesRx : messRx) {
            ContactList.Entry entry = contactListUseCase.getEntry(mesRx.userId);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }
}
