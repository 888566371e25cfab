package app.callpanel.receivers

import app.base.NullCallHistEntry
import app.base.TimedCallEntry
import app.call.ConfigurationUpdater
import app.call.ConnectionFacade
import app.call.DefaultCalleeController
import app.call.GroupDndUseCase
import app.call.NoOpHolder
import app.call.TalkBurstRecorder
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.android.domain.DialogUseCase
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.MessageReceiver
import com.milalia.eptt.jcommon.lists.ListHelper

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
    interface CallActionHandler {
        fun onReceiversSelected(receivers: Array<MessageReceiver>, group: GroupList.Entry?)
        fun onGroupCallStarted(
            selectedReceivers: TimedCallEntry,
            receivers: Array<MessageReceiver>,
            channel: GroupList.Entry
        )
        fun onCallStarted(newCall: TimedCallEntry)
        fun onStateChanged(state: Int)
        fun onCallEnded()
        fun onReset()
        fun onCallFailed(connectionFault: Int)
        fun onDismiss()
    }

    var callerUseCase: TimedCallEntry? = null
    var viewModel: CallActionHandler? = null
    var selectedGroup: GroupList.Entry? = null
    var contacts: Array<ContactList.Entry>? = null

    /**
     * Collects the participants of a past call, minus the own user, that still exist in the
     * contacts, and returns null instead of an empty array.
     */
    fun buildReceivers(
        cluc: ContactListUseCase,
        recentCallEntry: NullCallHistEntry?
    ): Array<MessageReceiver>? {
        val receivers: MutableList<MessageReceiver> = ArrayList()
        recentCallEntry?.let {
            // This iterator shadows the outer it, so the participant list is walked here.
            val it: Iterator<CallHistEntry.Participant> = it.participants.iterator()
            while (it.hasNext()) {
                val configUpdate = cuc.configuration
                // When there is no configuration, -1 is used as a user id so no own-user match
                // happens on id.
                val own = if (configUpdate != null) configUpdate.userId else -1
                // The configuration is read again on every step, so a change during the loop can
                // mix the id from one read with the name from another.
                val myUserId = cuc.configuration?.username
                val user = it.next()
                if (!ListHelper.isSameUser(user, own, myUserId)) {
                    // Participants missing from the contact list are dropped, though the receiver
                    // is built from the participant's own id and name.
                    cluc.getEntry(user.userId)?.let { receivers.add(MessageReceiver(user.userId, user.username)) }
                }
            }
        }
        return if (receivers.size > 0) receivers.toTypedArray() else null
    }
}
