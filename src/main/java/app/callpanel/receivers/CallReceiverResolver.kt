/*
 * Turns a context-menu choice on a recent call into an action. Before handleMenuItem runs, the
 * caller sets callerUseCase, and for group calls also selectedGroup. handleMenuItem then works out
 * whether the call is a group call and, for other calls, builds its receivers through
 * buildReceivers. It then passes the outcome to the viewModel handler, to ucDialog, or to the
 * bound service connection.
 */
package app.callpanel.receivers

import app.base.NullCallHistEntry
import app.base.TimedCallEntry
import app.call.ConfigurationUpdater
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.call.NoOpHolder
import app.call.TalkBurstRecorder
import android.view.MenuItem
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.ListManagementResponse
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.DialogUseCase
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.MessageReceiver
import com.milalia.eptt.jcommon.lists.ListHelper

/**
 * Of these constructor values, the code here reads only cuc, cluc and ucDialog.
 */
class CallReceiverResolver(
    val grpListUsc: GroupDndUseCase,
    val cuc: ConnectionFacade,
    val recentUsc: NoOpHolder,
    val conctLUsc: ContactListUseCase,
    val dcu: DefaultCalleeUseCase,
    val cluc: ContactListUseCase,
    val pbuc: TalkBurstRecorder,
    val gluc: GroupDndUseCase,
    val callManager: DefaultCalleeController,
    val cfgUc: ConfigurationUpdater,
    val ucDialog: DialogUseCase
) {
    /**
     * handleMenuItem calls at most one of these methods for each menu item, and none if viewModel
     * is null.
     */
    interface CallActionHandler {
        fun onReceiversSelected(receivers: Array<MessageReceiver>?, group: GroupList.Entry?)
        fun onGroupCallStarted(
            selectedReceivers: TimedCallEntry,
            receivers: Array<MessageReceiver>?,
            channel: GroupList.Entry?
        )
        fun deleteHistoryItem(newCall: TimedCallEntry?)
        fun onStateChanged(state: Int)
        fun onCallEnded()
        fun onReset()
        fun onCallFailed(connectionFault: Int)
        fun onDismiss()
    }

    /**
     * While this is null, handleMenuItem returns at once and ignores every item.
     */
    var callerUseCase: TimedCallEntry? = null
    var viewModel: CallActionHandler? = null
    /**
     * Read only for group calls: for send_message and block/unblock, and passed as-is to
     * onGroupCallStarted.
     */
    var selectedGroup: GroupList.Entry? = null
    var contacts: Array<ContactList.Entry>? = null

    /**
     * Keeps each participant of the entry who is not the own user and who has an entry in the
     * given contact list. For example, participants A, B and self, with B not in contacts, give
     * [A].
     */
    fun buildReceivers(
        cluc: ContactListUseCase,
        recentCallEntry: NullCallHistEntry?
    ): Array<MessageReceiver>? {
        val receivers: MutableList<MessageReceiver> = ArrayList()
        recentCallEntry?.let {
            val it: Iterator<CallHistEntry.Participant> = it.participants.iterator()
            while (it.hasNext()) {
                // The configuration is read again for each participant. Without it, own id is -1
                // and the username is null, and these are what isSameUser compares against.
                val configUpdate = cuc.configuration
                val own = if (configUpdate != null) configUpdate.userId else -1
                val myUserId = cuc.configuration?.username
                val user = it.next()
                if (!ListHelper.isSameUser(user, own, myUserId)) {
                    // The receiver takes the participant's id and username, not the fields of the
                    // contact entry.
                    cluc.getEntry(user.userId)?.let { receivers.add(MessageReceiver(user.userId, user.username)) }
                }
            }
        }
        // A null result, not an empty array, means there is no receiver.
        return if (receivers.size > 0) receivers.toTypedArray() else null
    }

    /**
     * Runs the recents context menu item on callerUseCase, the recent call whose menu was opened.
     * Group calls act on selectedGroup, other calls on the other party.
     */
    fun handleMenuItem(item: MenuItem) {
        val call = callerUseCase ?: return
        val isGroupCall = ViewUtils.isGroupCall(call)
        // An entry that is not a NullCallHistEntry also gets null receivers, because the as? cast
        // yields null.
        val receivers = if (isGroupCall) null else buildReceivers(cluc, call as? NullCallHistEntry)
        when (item.itemId) {
            R.id.remove_default_callee -> viewModel?.onReset()
            // Group calls pass the group id; other calls pass the id of the other party.
            R.id.set_default_callee ->
                if (isGroupCall) viewModel?.onStateChanged(call.groupId)
                else viewModel?.onCallFailed(ViewUtils.getTargetId(call))
            R.id.playback -> viewModel?.onCallEnded()
            R.id.add_to_contact_list -> {
                ViewUtils.getTargetParticipant(call)?.let { participant ->
                    val entry = ListManagementResponse.LmEntry()
                    entry.id = participant.userId
                    entry.name = participant.username
                    entry.first = participant.firstName
                    entry.last = participant.lastName
                    ESChatServiceConnection.runIfBounded { it.contactsCache?.submitEntry(entry) }
                }
                // Dismissal happens even when no target participant was found.
                viewModel?.onDismiss()
            }
            R.id.send_message -> viewModel?.onReceiversSelected(receivers, if (isGroupCall) selectedGroup else null)
            R.id.show_on_map -> viewModel?.onGroupCallStarted(call, receivers, selectedGroup)
            R.id.block_calls, R.id.unblock_calls -> {
                val block = item.itemId == R.id.block_calls
                val group = selectedGroup
                // If this is a group call but no group is selected, the code falls back to the
                // contact lookup by target id. If that finds no contact entry, no dialog is shown.
                if (isGroupCall && group != null) {
                    ucDialog.showBlockGroupDialog(group, block)
                } else {
                    cluc.getEntry(ViewUtils.getTargetId(call))?.let { ucDialog.showBlockContactDialog(it, block) }
                }
            }
            // Without a target participant, nothing is started.
            R.id.alert_call -> ViewUtils.getTargetParticipant(call)?.let { participant ->
                // Call mode 1 is the alert call
                ESChatServiceConnection.runIfBounded { it.callManager.startUserCall(1, participant.userId, participant.username) }
            }
            R.id.delete_call -> viewModel?.deleteHistoryItem(call)
        }
    }
}
