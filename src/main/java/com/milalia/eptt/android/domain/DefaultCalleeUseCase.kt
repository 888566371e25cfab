/*
 * Keeps the default callee, which is a contact or a group, in step between the service core, the
 * stored configuration and registered listeners. Configuration changes arrive through
 * onConfigurationChanged, which resolves the configured id to an entry and hands it to
 * setDefaultCallee. setDefaultCallee writes the choice back to the configuration file, marks the
 * callee a favorite and notifies each CalleeListener. When the configured entry can't be found
 * yet, calleeCheckPending remembers this so that a later checkDefaultCallee call can retry. Every
 * service access is guarded by ESChatServiceConnection.bound and yields null while the service is
 * unbound.
 */
package com.milalia.eptt.android.domain

import app.config.ConfigurationManager
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.util.events.SynchronizedList
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.jcommon.Debugger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class DefaultCalleeUseCase(
    val common: ConnectionFacade,
    val contacts: ContactListUseCase,
    val groups: GroupDndUseCase
) : ConfigurationManager.ConfigListener, CoroutineScope {

    /**
     * Set by onConfigurationChanged when the configured contact or group was not found and the
     * alternate feature is off; checkDefaultCallee consumes it.
     */
    var calleeCheckPending = false

    interface CalleeListener {
        fun onDefaultCalleeChanged(callee: List.Entry?)
    }

    /**
     * Each listener is told of a change only when the new callee's id differs from the current
     * one.
     */
    val listeners = SynchronizedList<CalleeListener>()

    init {
        // Registering here means every configuration change reaches onConfigurationChanged from
        // construction on.
        common.addConfigurationListener(this)
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + SupervisorJob()

    /**
     * Inside run, getDefaultCallee resolves to the core's own method, so this asks the core rather
     * than recursing; the first call only feeds the log.
     */
    fun getDefaultCallee(): List.Entry? =
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.run {
                Debugger.s("DCUC", "get defaultCallee.id=${getDefaultCallee()?.id ?: -1}")
                getDefaultCallee()
            }
        } else null

    fun getDefaultContact(): ContactList.Entry? {
        return getDefaultCallee() as? ContactList.Entry
    }

    fun getDefaultGroup(): GroupList.Entry? {
        return getDefaultCallee() as? GroupList.Entry
    }

    fun hasDefaultCallee() = getDefaultCallee() != null

    /**
     * Returns Unit when the service is bound and its core exists, otherwise null, so callers can
     * tell whether anything happened.
     */
    fun setDefaultCallee(callee: List.Entry?): Unit? =
        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.let { chatHost ->
                Debugger.s("DCUC",
                    "set defaultCallee id: ${chatHost.getDefaultCallee()?.id ?: -1} -> ${callee?.id ?: -1}")
                // Equal ids, including null against null, skip the config write and the listener
                // calls; only the favorite marking is repeated.
                if (chatHost.getDefaultCallee()?.id == callee?.id) {
                    Debugger.w("DCUC",
                        "set ignored since default is already set to ${callee?.id ?: null}")
                    setFavorite(callee)
                } else {
                    val action = if (callee != null) "Set" else "Clear"
                    val type = callee is ContactList.Entry
                    Debugger.i("DCUC", "$action defaultCallee: isContact=$type,id=${callee?.id}")
                    Debugger.i("ESCMan", "Set defaultCallee to ${callee?.getFullyQualifiedName() ?: "null"}")
                    val configManager = chatHost.configManager
                    // Groups are stored as type 1 and anything else, contacts included, as 0; for
                    // example, group id 42 is written as type 1, id 42, while a null callee gives
                    // id -1 and clears both values.
                    val calleeType = if (callee is GroupList.Entry) 1 else 0
                    val calleeId = callee?.id ?: -1
                    configManager.getConfig()?.let { config ->
                        Debugger.s("CH",
                            "Set defaultCallee to ${if (calleeType != 0) "group" else "user"}, id=$calleeId")
                        // A non-positive id clears the default callee
                        if (calleeId <= 0) {
                            config.defaultCalleeType.use = 0
                            config.defaultCalleeId.use = -1
                        } else {
                            config.defaultCalleeType.use = calleeType
                            config.defaultCalleeId.use = calleeId
                        }
                        // The whole configuration is serialized back to JSON and stored, so the
                        // new default persists beyond the in-memory config.
                        configManager.writeConfig("config.enc",
                            configManager.parser.getConfigurationParser().asJsonString(config),
                            "config_key_json")
                    }
                    Debugger.s("DCUC",
                        "send default callee indication set to ${callee?.getFullyQualifiedName()}"
                                + " ${listeners.items.size}")
                    setFavorite(callee)
                    // Listeners run after the config write and the favorite marking, so they
                    // already see the stored state.
                    listeners.forEach { it.onDefaultCalleeChanged(callee) }
                }
                Unit
            }
        } else null


    /**
     * Marks a contact or group as enabled in the contacts cache unless it is already a favorite; a
     * null entry does nothing.
     */
    fun setFavorite(entry: List.Entry?) {
        if (!common.isAlternateFeatureEnabled()) {
            val btConnected = if (ESChatServiceConnection.bound)
                ESChatServiceConnection.service?.service?.core?.headsetMonitor?.hasAvailableReceiver()
            else null
            // Without the alternate feature, an available headset receiver blocks marking
            // entirely; an unbound service or a missing monitor lets marking go ahead.
            if (btConnected == true) return
        }
        entry?.let { callee ->
            if (callee is ContactList.Entry && !callee.favorite) {
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.run {
                        Debugger.i("DCUC", "setFavorite contact name=${callee.username}")
                        contactsCache?.setContactEnabled(callee, true)
                    }
                }
            }
            if (callee is GroupList.Entry && !callee.favorite) {
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.run {
                        Debugger.i("DCUC", "setFavorite group name=${callee.name}")
                        contactsCache?.setGroupEnabled(callee, true)
                    }
                }
            }
        }
    }

    /**
     * Clearing the flag first means the retry runs once per pending state; onConfigurationChanged
     * may set it again if the entry is still missing.
     */
    fun checkDefaultCallee() {
        if (calleeCheckPending) {
            calleeCheckPending = false
            Debugger.i("DCUC", "checkDefaultCallee")
            onConfigurationChanged(common.getConfiguration())
        }
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        Debugger.s("DCUC", "onConfigurationChanged " +
                "configuration=${configuration != null} " +
                "defaultCalleeId=${configuration?.defaultCalleeId} " +
                "defaultCalleeType=${configuration?.defaultCalleeType}")
        configuration?.apply {
            val calleeId = defaultCalleeId?.use
            // A missing, zero or negative id clears the default callee through
            // setDefaultCallee(null).
            if (calleeId != null && calleeId > 0) {
                // Type 0 is looked up among contacts and type 1 among groups; any other type
                // leaves the callee unchanged.
                when (defaultCalleeType.use) {
                    0 -> {
                        Debugger.s("DCUC",
                            "onConfigurationChanged set contact id=$calleeId" +
                                    " contact=${contacts.getEntry(calleeId)}")
                        contacts.getEntry(calleeId)?.let { contact ->
                            setDefaultCallee(contact)
                        } ?: run {
                            // A retry is only scheduled when the alternate feature is off.
                            calleeCheckPending = !common.isAlternateFeatureEnabled()
                        }
                    }
                    1 -> {
                        groups.getGroupByGid(calleeId)?.let { group ->
                            setDefaultCallee(group)
                        } ?: run {
                            calleeCheckPending = !common.isAlternateFeatureEnabled()
                        }
                    }
                }
            } else {
                Debugger.i("DCUC", "onConfigurationChanged set null")
                setDefaultCallee(null)
            }
        }
    }
}
