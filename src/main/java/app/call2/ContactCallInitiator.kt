/*
 * Extends the base initiator so that a set of selected contacts takes priority over channel and
 * default-callee logic. Each override checks selectedContacts first and only then falls back to
 * the base class. Because startCall tries originateCallToSelectedEntries first, a non-empty,
 * callable selection always wins. Callers fill the public selectedContacts set before asking.
 */
package app.call2

import app.contacts.isAvailable
import app.call.events.CallEndedEvent
import app.ui.status.PermissionMessages
import com.milalia.eptt.android.domain.channels.ChannelListUseCase
import com.milalia.eptt.android.util.datastructures.SelectedContactsSet
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger

class ContactCallInitiator : CallInitiator() {

    /**
     * Owned by this instance and filled by callers; createCallParams copies its entries into a new
     * list, so later changes to the set do not change a built event.
     */
    val selectedContacts: SelectedContactsSet = SelectedContactsSet()

    /**
     * Unlike the base version, this passes the interrupting flag computed from callCount, a copy
     * of the selected contacts, and both use cases.
     */
    override fun createCallParams(
            isTxInRxQueue: Boolean,
            callCount: Int,
            bothChannelsSelectedSilencedDueToRxInProgress: Boolean,
            isEmergency: Boolean) =
            CallEndedEvent(
                    callCount,
                    PermissionMessages.isInterruptingAction(null, callCount),
                    bothChannelsSelectedSilencedDueToRxInProgress,
                    isTxInRxQueue,
                    ArrayList<ContactList.Entry>().apply { addAll(selectedContacts) },
                    null,
                    null,
                    contactListUseCase,
                    groupListUseCase,
                    null,
                    isEmergency
            )

    override fun canStartCall2(): Boolean {
        return canOriginateToSelectedContacts() || super.canStartCall2()
    }

    /**
     * Pressable whenever any call is active or any contact is selected, even when
     * canOriginateToSelectedContacts would still refuse.
     */
    override fun isPttPressable2(): Boolean {
        return callManager.isCallActive ||
                selectedContacts.isNotEmpty() ||
                super.isPttPressable2()
    }

    /**
     * Counts as available only when exactly one contact is selected and that contact is available;
     * a multi-contact selection defers to the base check.
     */
    override fun isDefaultCalleeAvailable(): Boolean {
        return if (selectedContacts.size == 1 && selectedContacts.first().isAvailable()) {
            true
        } else {
            super.isDefaultCalleeAvailable()
        }
    }

    /**
     * A single contact that already appears in the channel list is made the TX selection, with
     * type USER. Any other selection clears TX through clearTxBeforeAdhocCall. Then one contact
     * gets a one-to-one adhoc call and two or more get a multi-party call.
     */
    override fun originateCallToSelectedEntries(): Boolean {
        Debugger.i(TAG, "${canOriginateToSelectedContacts()},${selectedContacts.isNotEmpty()}")
        return if (!canOriginateToSelectedContacts()) {
            false
        } else {
            if (selectedContacts.size == 1 &&
                channelListUseCase.isContactInChannelList(selectedContacts.first())
                ) {
                channelListUseCase.selectTxContact(
                    selectedContacts.first(),
                    ChannelListUseCase.TxSelectionType.USER,
                    "user originated call from contact screen")
            } else {
                clearTxBeforeAdhocCall()
            }
            Debugger.s(TAG, "Originate call to ${selectedContacts.map { it.username }}")
            if (selectedContacts.size == 1) {
                callManager.originateAdhocCall(selectedContacts.first())
            } else {
                callManager.originateAdhocCall(selectedContacts.toTypedArray())
            }
            true
        }
    }

    /**
     * Blocks on an empty set, a pending call, or any selected contact already in a call. The log
     * recomputes each check, so it calls hasPendingCall and isAnyEntryInCall a second time.
     */
    fun canOriginateToSelectedContacts(): Boolean {
        val result = selectedContacts.isNotEmpty() &&
                !callManager.hasPendingCall() &&
                !callManager.isAnyEntryInCall(selectedContacts.toTypedArray())

        Debugger.i(TAG, buildString {
            append(result)
            append(',')
            append("selectedContactsNotEmpty=")
            append(selectedContacts.isNotEmpty())
            append(',')
            append("isAdhocCallActive=")
            append(callManager.hasPendingCall())
            append(',')
            append("isAnySelectedContactInCall=")
            append(callManager.isAnyEntryInCall(selectedContacts.toTypedArray()))
        })
        return result
    }

    override fun toString(): String {
        return TAG
    }

    companion object {
        private const val TAG = "OCC"
    }

}
