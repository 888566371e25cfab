/*
 * Applies each in-call state update to the in-call screen in one pass. It first copies the active
 * status and the emergency acknowledgement onto the fragment, then refreshes call info, the
 * emergency display and the call controls. Next it sets the floor status text and the border
 * drawable from the floor state. Finally it rebuilds the participant display: participants are
 * deduplicated by user id into the adapter, those in state 1 or 2 become sorted display entries,
 * and the adapter redraws.
 */
package app.ui.listeners;

import android.widget.RelativeLayout;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

import app.call.events.InCallScreenState;
import app.chat.adapter.CallAdapter;
import app.error.text.ContactNameFormatter;
import app.ui.entry.UiEntry;
import app.viewmodel.InCallViewModel2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class InCallStatusObserver<T> implements Observer {
        public final InCallScreenFragment fragment;

        public InCallStatusObserver(InCallScreenFragment inCallScreenFragment) {
            this.fragment = inCallScreenFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            InCallScreenState inCallScreenState = (InCallScreenState) obj;
            Debugger.i("ICSF", "observeCallStatus : set up the call status here ...");
            InCallScreenFragment inCallScreenFragment = this.fragment;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(inCallScreenState, "callEvent");
            Debugger.i("ICSF", "processCallEvent emgActive=" + inCallScreenState.emgActive + ' ' + " ackEmg = "
                    + inCallScreenState.call.needsEmergencyAck() + ' ' + " floor state " + inCallScreenState.state + ' ');
            inCallScreenFragment.callActive = inCallScreenState.activeCallStatus;
            // The acknowledged flag is the negation of needsEmergencyAck. It is stored before the
            // two updates below so that both read the same value.
            inCallScreenFragment.isEmergencyAcknowledged = !inCallScreenState.call.needsEmergencyAck();
            inCallScreenFragment.updateCallInfo(inCallScreenState.call);
            inCallScreenFragment.updateEmergencyState(inCallScreenState.emgActive, inCallScreenFragment.isEmergencyAcknowledged);
            inCallScreenFragment.updateCallControls(inCallScreenState.call, inCallScreenFragment.isEmergencyAcknowledged);
            // For every floor state other than ordinal 3, the status text is just the state's
            // resolved string.
            if (inCallScreenState.state.ordinal() != 3) {
                inCallScreenFragment.updateFloorStatus(inCallScreenFragment.resolveString(inCallScreenState.state.getStringId()), inCallScreenState);
            } else {
                // In this floor state the talker's name and alias are added to the status text
                String talkerName = inCallScreenState.floorTaken.talker;
                StringBuilder status = new StringBuilder().append(talkerName).append(' ')
                        .append(inCallScreenFragment.resolveString(inCallScreenState.state.getStringId()));
                InCallViewModel2 callViewModel = inCallScreenFragment.getPttViewModel();
                int talkerId = inCallScreenState.floorTaken.talkerUserId;
                ContactList.Entry entry = callViewModel.contactListUseCase.getEntry(talkerId);
                String alias;
                // An alias is appended only when the contact list has an entry for the talker and
                // that entry has an external alias. Talker T with alias X gives "T <state
                // text>::X"; without an alias it gives "T <state text>".
                if (entry != null && entry.externalAlias != null) {
                    alias = "::" + entry.externalAlias;
                } else {
                    alias = "";
                }
                inCallScreenFragment.updateFloorStatus(status.append(alias).toString(), inCallScreenState);
            }
            RelativeLayout inCallBorder = inCallScreenFragment.inCallBorder;
            if (inCallBorder == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("inCallBorder");
                throw null;
            }
            // The border drawable id comes from the floor state, so each state selects its own
            // border resource.
            inCallBorder.setBackground(androidx.appcompat.content.res.AppCompatResources.getDrawable(inCallBorder.getContext(), inCallScreenState.state.getInCallBorderId()));
            CallAdapter callAdapter = inCallScreenFragment.callAdapter;
            if (callAdapter == null) {
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("callAdapter");
                throw null;
            }
            ArrayList<Participant> arrayList = inCallScreenState.parts;
            Debugger.i("ICVA", "getParticipantList: no of entries in call " + (arrayList != null ? Integer.valueOf(arrayList.size()) : null));
            if (arrayList != null) {
                // HashSet.add returns false for a user id already seen, so only the first
                // participant with each id is kept and order is preserved. For example, ids 5, 7,
                // 5 keep participants 5 and 7.
                HashSet hashSet = new HashSet();
                ArrayList uniqueParticipants = new ArrayList();
                Iterator<Participant> it = arrayList.iterator();
                while (it.hasNext()) {
                    Participant next = it.next();
                    if (hashSet.add(next.userId)) {
                        uniqueParticipants.add(next);
                    }
                }
                ArrayList participantsCopy = new ArrayList();
                // The unique participants are copied into a fresh list, which replaces the
                // adapter's participant list.
                kotlin.collections.CollectionsKt.toCollection(uniqueParticipants, participantsCopy);
                callAdapter.participants = participantsCopy;
            } else {
                // A null participant list in the state empties the adapter's existing list in
                // place.
                callAdapter.participants.clear();
            }
            ArrayList activeParticipants = new ArrayList();
            for (Object item : callAdapter.participants) {
                Participant participant = (Participant) item;
                int state = participant.state;
                // Only participants whose state is 1 or 2 get an entry; the rest stay in
                // participants but are left out of entries.
                if (state == 2 || state == 1) {
                    activeParticipants.add(participant);
                }
            }
            List entries = callAdapter.entries;
            // entries is cleared and refilled in place, so any other holder of this list sees the
            // new contents.
            entries.clear();
            for (Object item : activeParticipants) {
                Participant participant = (Participant) item;
                callAdapter.entries.add(new UiEntry(ContactNameFormatter.getParticipantName(participant), participant.listenOnly,
                        participant.state, participant.isEmergency));
            }
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entries, "$this$sort");
            // Sorting uses UiEntry's natural order; a list of zero or one entries is left as it
            // is.
            if (entries.size() > 1) {
                Collections.sort(entries);
            }
            // Every row is redrawn because entries was rebuilt as a whole.
            callAdapter.notifyDataSetChanged();
        }
    }
