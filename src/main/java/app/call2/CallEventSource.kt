/*
 * Decides whether push-to-talk may start and originates calls for the active map context. When the
 * context is CONTACTS or ALL_CONTACTS with a non-empty contact list, startCall places an ad hoc
 * call to those contacts and reports them to the listener. Otherwise it falls back to a transmit
 * call or a default callee call, depending on the alternate feature flag. mapContext must be set
 * before these checks run, because they read it.
 */
package app.call2

import app.call.GroupDndUseCase
import app.call.events.CallEndedEvent
import app.ui.status.PermissionMessages
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import com.milalia.eptt.core.common.ContactList.Entry
import java.util.ArrayList

/**
 * Originates calls to the contacts held by the current [MapContextEnum] context.
 */
class CallEventSource : CallInitiator() {
    /**
     * Call this to set which is the active context for the PTT.
     */
    var mapContext = MapContextEnum.NONE

    var listener: Listener? = null

    /**
     * Rebuilt from the current context on every read, so it follows later changes to mapContext.
     */
    val contactEntries: Array<Entry>
        get() = mapContext.context.toContactList().toTypedArray()

    /**
     * && binds tighter than ||, so this is true in four cases: the context is ready; a call is
     * active in CURRENT_SELECTED_TX_CALL with the alternate feature on; a call is active with the
     * feature off; or the base class allows it.
     */
    override fun isPttPressable2(): Boolean {
        return isContextReady(mapContext)
                || commonUseCase.isAlternateFeatureEnabled()
                && callManager.isCallActive()
                && mapContext == MapContextEnum.CURRENT_SELECTED_TX_CALL
                || callManager.isCallActive()
                && !commonUseCase.isAlternateFeatureEnabled()
                || super.isPttPressable2()
    }

    /**
     * The ad hoc call is tried first. Only when it returns false does the fallback run, and the
     * alternate feature flag picks which one.
     */
    override fun startCall(): Boolean {
        return originateCallToSelectedEntries() || if (commonUseCase.isAlternateFeatureEnabled()) {
            originateTxCall()
        } else {
            makeDefaultCalleeCallIfApplicable()
        }
    }

    override fun originateCallToSelectedEntries(): Boolean {
        val ready = isContextReady(mapContext)
        if (ready) {
            clearTxBeforeAdhocCall()
            val contacts = mapContext.context.toContactList()
            callManager.originateAdhocCall(contacts.toTypedArray())
            listener?.onContactsChanged(contacts)
        }

        return ready
    }

    /**
     * Only CONTACTS and ALL_CONTACTS qualify. The contact list is built only after
     * canOriginateAdhocCall(true) passes, and an empty list makes the context not ready.
     */
    fun isContextReady(mapContext: MapContextEnum) =
        (mapContext == MapContextEnum.CONTACTS || mapContext == MapContextEnum.ALL_CONTACTS) &&
                canOriginateAdhocCall(true) &&
                mapContext.context.toContactList().isNotEmpty()

    /**
     * Create call end event data
     */
    override fun createCallParams(
        forGroup: Boolean,
        activeCount: Int,
        sendMessage: Boolean,
        emergencyAutoRetry: Boolean
    ): CallEndedEvent {
        val interrupting = PermissionMessages.isInterruptingAction(null, activeCount)

        // Group calls carry the group found by the context's gid and no contacts. Other calls
        // carry a copy of contactEntries and no group.
        val contactList =
            if (forGroup) null else ArrayList<Entry>().apply { addAll(contactEntries) }
        val currentGroup =
            if (forGroup) groupListUseCase.getGroupByGid(mapContext.context.gid) else null

        return CallEndedEvent(
            activeCount,
            interrupting,
            sendMessage,
            forGroup,
            contactList,
            currentGroup,
            null,
            contactListUseCase, groupListUseCase,
            null,
            emergencyAutoRetry
        )
    }

    /**
     * Uses isPttPressable2, so the pressable and startable checks give the same answer.
     */
    override fun canStartCall2(): Boolean = isPttPressable2()

    interface Listener {
        fun onContactsChanged(contacts: ArrayList<Entry>)
    }

    override fun toString(): String {
        return "OCM"
    }

}
