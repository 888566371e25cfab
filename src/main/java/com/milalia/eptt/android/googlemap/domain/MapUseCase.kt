/*
 * Keeps the map's pins for each map context in step with contact lists, group lists, group member
 * lists and call participants, and runs a repeating location refresh for the context on screen.
 * The constructor's init block calls switchContext, which registers this object as the call
 * controller's listener, subscribes to location events when feature key 1 is on, starts the expiry
 * timer and requests locations. Each timer expiry calls onExpired, which requests locations again;
 * results arrive in onLocations, which writes them into the current context's pins, reports to
 * Listener and restarts the timer. Most updates edit a pinsCopy and write it back with
 * replacePins; the group member branch edits the live pins instead. Call-controller and
 * configuration events are mostly passed straight on to the nullable listener.
 */
package com.milalia.eptt.android.googlemap.domain

import app.audio.routing.CallItem
import app.audio.routing.LocationListener
import app.call.ConnectionFacade
import app.config.ConfigurationManager
import app.map.context.MapCallController
import app.map.context.MapPin
import app.map.prefs.ExpiryTimer
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.core.common.GroupMemberList
import com.milalia.eptt.core.common.List
import com.milalia.eptt.core.common.LocationInfo
import com.milalia.eptt.core.common.NamedLocationInfo
import com.milalia.eptt.core.common.Participant
import com.milalia.eptt.jcommon.Debugger
import java.util.concurrent.ConcurrentHashMap

class MapUseCase(
    private val pinLocationSource: ExpiryTimer,
    private val mapSdkObserverUseCase: MapCallController,
    private val commonUseCase: ConnectionFacade
) : LocationListener(),
    ExpiryTimer.ExpiryCallback,
    MapCallController.MapCallListener,
    ConfigurationManager.ConfigListener {

    /**
     * Set only through setMapContext. It decides which context onLocations writes into and which
     * context onExpired requests.
     */
    @JvmField
    var currentContext: MapContextEnum = MapContextEnum.ALL_CONTACTS
    @JvmField
    var initialized = false
    /**
     * Refreshed from commonUseCase.userId on every switchContext. Used to drop the user's own
     * location result and the user's own list entry when new pins are added.
     */
    @JvmField
    var myUserId = 0
    /**
     * Every event is forwarded with a safe call, so events that arrive before a listener is
     * assigned are dropped.
     */
    @JvmField
    var listener: Listener? = null

    /**
     * The context that was shown before a call took the map to the call context.
     */
    var previousMapContext: MapContextEnum? = null

    /**
     * The listener is still null while this runs, so the onError call at the start of
     * switchContext reaches no one during construction.
     */
    init {
        switchContext(currentContext)
    }

    /**
     * The call context is left out here, matching switchContext, which does not start the timer
     * for it. The timer may still be pending from an earlier context, so this check is what stops
     * a request for the call context. Pins in the call context get their locations from
     * onLocationUpdated.
     */
    override fun onExpired() {
        val context = currentContext
        if (context !== MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            requestPinLocations(context)
        }
    }

    override fun onError(error: Int, extra: String?) {
        Debugger.e("MUC", "error=$error, extra=$extra")
        listener?.onError(error, extra)
    }

    override fun onTalkerChanged(talker: Int) {
        listener?.onStateChanged(talker)
    }

    /**
     * Example: the pins in the current context are keyed 5 and 9, and the results hold 5 and
     * myUserId. The own entry is dropped. Pin 5 gets a location if its participant state is
     * accepted. Pin 9 is absent from the results, so it ends with a null location because of the
     * clearing pass.
     */
    override fun onLocations(locations: HashMap<Int, NamedLocationInfo>) {
        Debugger.i("MUC", "results context=$currentContext size=${locations.size}")
        // All edits go to this copy. The copy becomes visible only when replacePins runs after
        // counting.
        val pinsCopy = currentContext.context.pinsCopy

        // Clear the location of every known pin in this context first.
        pinsCopy.forEach {
            // Clearing first means a pin missing from this result set shows no stale location.
            it.value.locationInfo = null
            it.value.aLocation = null
        }

        // Skip only our own location; entries without a location are kept.
        val filteredList = locations.filterValues { it?.userId != myUserId }

        var validPinCount = 0
        // This is a lazy sequence, so none of the lookups or location writes inside it run until
        // the forEach below consumes it. The counting loop is what applies the results; removing
        // it would leave every pin cleared.
        val validPins = filteredList.keys.asSequence().mapNotNull {
            // Find each associated MapPin (either in cached pin copy, or added below).
            val pin = pinsCopy[it]
            val participant = pin?.participant

            // Only participant states 1, 2, 3, 5, 6 and 7 pass. Pins still at state 0, the default
            // given to new contact pins, get no location until a list update sets their state.
            if (pin == null || participant == null || participant.state !in listOf(1, 2, 3, 5, 6, 7)) {
                Debugger.s("MUC", "results skip unregistered ${pinsCopy[it]?.participant?.name}")
                return@mapNotNull null
            }

            if (pinsCopy.containsKey(it)) {
                // Both the location info and the derived location object come from the same result
                // entry.
                pinsCopy[it]?.locationInfo = MapPin.copyLocationInfo(locations[it])
                pinsCopy[it]?.aLocation = MapPin.toLocation(locations[it])
            } else {
                // Create a pin for a location without one.
                val info = locations[it]
                if (info != null) {
                    pinsCopy[it] = MapPin().apply {
                        this.participant.userId = info.userId
                        this.participant.name = info.username
                        this.participant.state = 0
                        locationInfo = MapPin.copyLocationInfo(locations[it])
                        aLocation = MapPin.toLocation(locations[it])
                    }
                }
            }
            // The pin returned here becomes the sequence element that the counting loop checks.
            pinsCopy[it]
        }

        // Count the pins that have a valid location.
        validPins.forEach {
            // Only pins that passed the state check above and report a valid location are counted,
            // so the count can be lower than the number of pins.
            if (it.hasValidLocation()) {
                Debugger.s("MUC", "results valid loc pin ${it.participant.name}")
                validPinCount++
            }
        }

        // Update the pins of this map context and send event callback
        currentContext.context.replacePins(pinsCopy)
        // The count sent here is the number of located pins, not the size of the context.
        listener?.onPinsUpdated(currentContext, validPinCount)

        // Restart the pin-based location update cycle with same participants.
        startLocationUpdates()
    }

    /**
     * The mute flag is passed on as the loading flag.
     */
    override fun onMuteChanged(isMute: Boolean) {
        listener?.onLoadingChanged(isMute)
    }

    /**
     * Works in two passes. First, each existing pin looks up its list entry by the participant's
     * userId; a found entry goes to existingCallback, and a missing or wrongly typed entry removes
     * the pin. Second, entries that no pin matched, other than the user's own, are passed to
     * newCallback, and each non-null pin is stored. Example: pins {3, 8} and entries {3, 5}: pin 3
     * is updated, pin 8 is removed and entry 5 is offered. With a null newCallback, pins are only
     * updated or removed.
     */
    fun syncPinsWithList(
        pins: ConcurrentHashMap<Int, MapPin>,
        list: List,
        existingCallback: ((MapPin, List.Entry) -> Unit),
        newCallback: ((List.Entry) -> MapPin?)?
    ) {
        // An explicit iterator is used so that iterator.remove can delete pins during the loop.
        val iterator = pins.entries.iterator()
        // Holds the matched entries. The minus below removes them from the full entry list by
        // element equality.
        val validPins = ArrayList<List.Entry>(list.entryCount)
        // Look through all known pins for any changes/removals from the list update.
        while (iterator.hasNext()) {
            val (_, pin) = iterator.next()
            // A non-zero list type expects group member entries and zero expects contact entries.
            // An entry of the other type casts to null, and its pin is removed.
            val entry =
                if (list.type != 0) list.getEntryById(pin.participant.userId) as? GroupMemberList.Entry
                else list.getEntryById(pin.participant.userId) as? ContactList.Entry
            if (entry != null) {
                existingCallback(pin, entry)
                validPins.add(entry)
            } else {
                iterator.remove() // Delete pins whose entry is no longer in the list
            }
        }

        // All available list items, minus all of the existing pin-matched items,
        // results in the (currently non-existing) new pin group.
        if (list.entryCount > 0) {
            // Add new entries that don't have a pin yet
            val newItems = list.entries.asSequence().minus(validPins.asSequence())
                .filter {
                    // Group member entries are keyed by userId and other entries by id. The same
                    // key is used below to store the new pin.
                    val myId = if (it is GroupMemberList.Entry) it.userId else it.id
                    myId != myUserId
                }
            if (newCallback != null) {
                newItems.forEach {
                    val cid = if (it is GroupMemberList.Entry) it.userId else it.id
                    val entry = list.getEntryById(it.id)
                    val newPin = newCallback(entry)
                    if (newPin != null) {
                        // A null result from newCallback leaves no pin for that entry.
                        pins[cid] = newPin
                    }
                }
            }
        }
    }

    override fun onCallState(pttState: Boolean, p_eTalkerID: Int, isReceive: Boolean) {
        listener?.onCallChanged(pttState, p_eTalkerID, isReceive)
    }

    /**
     * Builds a new map containing only contacts that have a location, keyed by contact id. When
     * the service is not bound, the map is empty.
     */
    fun buildContactPins(): ConcurrentHashMap<Int, MapPin> {
        val contactsPin = ConcurrentHashMap<Int, MapPin>()

        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.contacts?.entries?.forEach {
                if (it != null && it is ContactList.Entry) {
                    if (it.hasLocation) {
                        contactsPin[it.id] = MapPin().apply {
                            participant.userId = it.id
                            participant.name = it.username
                            participant.firstName = it.firstName
                            participant.lastName = it.lastName
                            participant.state = 0 // default state until an update is received
                        }
                    }
                }
            }
        }

        return contactsPin
    }

    /**
     * The order matters. The context is set before requestPinLocations reads currentContext, and
     * the listener registrations happen before the timer starts.
     */
    fun switchContext(mapContext: MapContextEnum) {

        listener?.onError(-1, null)

        setMapContext(mapContext)

        // Read again on each switch, so a change of user is picked up the next time the context
        // changes.
        myUserId = commonUseCase.userId

        // Hook up necessary listeners
        mapSdkObserverUseCase.listener = this

        // Receive location service events only while feature key 1 is enabled.
        commonUseCase.configuration?.featureKeys?.takeIf { it[1] }?.run {
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.callHistory?.addLocationListener(this@MapUseCase)
            }
        } ?: run {
            // Runs when the configuration or its feature keys are null, or when key 1 is off.
            // Switching context after the key is disabled therefore unregisters this listener.
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.callHistory?.removeLocationListener(this@MapUseCase)
            }
        }

        // The call context is not put on the timer, but requestPinLocations below still runs for
        // it.
        if (currentContext !== MapContextEnum.CURRENT_SELECTED_TX_CALL) {
            startLocationUpdates()
        }
        requestPinLocations(currentContext)
    }

    override fun onCallChanged(call: CallItem) {
        listener?.onCallUpdated(call)
    }

    /**
     * Each branch sets callbackNeeded only when the list affects the context currently on screen.
     * This keeps updates to other contexts from sending onListUpdated.
     */
    override fun onChannelListChanged(list: List) {
        var callbackNeeded = false
        when {
            list is ContactList -> {
                // ALL_CONTACTS gains pins for new contacts through the newCallback. Those pins
                // start at state 0 and are ignored by onLocations until a presence update changes
                // the state.
                val pinsCopy = MapContextEnum.ALL_CONTACTS.context.pinsCopy

                syncPinsWithList(
                    pinsCopy,
                    list,
                    ::updatePinFromContactListEntry,
                    {
                        if (it is ContactList.Entry) {
                            MapPin().apply {
                                participant.userId = it.id
                                participant.name = it.username
                                participant.firstName = it.firstName
                                participant.lastName = it.lastName
                                participant.state = 0 // default state until an update is received
                            }
                        } else {
                            null
                        }
                    }
                )

                MapContextEnum.ALL_CONTACTS.context.replacePins(pinsCopy)

                val pinsCopy2 = MapContextEnum.CONTACTS.context.pinsCopy

                // Unlike ALL_CONTACTS, this syncs with no newCallback, so contacts are updated or
                // removed but never added. The synced copy is written back afterwards.
                syncPinsWithList(
                    pinsCopy2,
                    list,
                    ::updatePinFromContactListEntry,
                    null
                )

                MapContextEnum.CONTACTS.context.replacePins(pinsCopy2)

                // One contact list update can change both contact contexts, so either one being
                // current triggers the callback.
                callbackNeeded = currentContext === MapContextEnum.ALL_CONTACTS ||
                        currentContext === MapContextEnum.CONTACTS
            }
            // Only group lists of type 1 are handled, and only while a group is selected (gid >
            // 0). If the selected group is gone, it is cleared, and onGroupCleared is sent only
            // when the group context is on screen.
            list is GroupList && list.type == 1 -> {
                val context = MapContextEnum.GROUP.context
                if (context.gid > 0) {
                    val group = list.getEntryById(context.gid) as? GroupList.Entry
                    if (group != null) {
                        MapContextEnum.GROUP.setGroup(group, false)
                        listener?.onGroupUpdated()
                    } else {
                        MapContextEnum.GROUP.setGroup(null)
                        if (currentContext === MapContextEnum.GROUP) {
                            listener?.onGroupCleared(MapContextEnum.GROUP)
                        }
                    }
                }

                // This is set even when no group is selected, so the listener still hears about
                // the list when the group context is current.
                callbackNeeded = currentContext === MapContextEnum.GROUP
            }
            list is GroupMemberList -> {
                // Only the member list of the selected group is applied. It syncs the live pins
                // directly with no replacePins, unlike the contact branches. New members get their
                // presence as their state, so they can receive locations at once.
                if (list.id == MapContextEnum.GROUP.context.gid) {
                    syncPinsWithList(
                        MapContextEnum.GROUP.context.pins,
                        list,
                        { mapPin, entry ->
                            if (entry is GroupMemberList.Entry) {
                                mapPin.participant.state = entry.presence
                                mapPin.participant.name = entry.username
                                mapPin.participant.firstName = entry.firstName
                                mapPin.participant.lastName = entry.lastName
                            }
                        },
                        {
                            if (it is GroupMemberList.Entry) {
                                MapPin().apply {
                                    participant.userId = it.userId
                                    participant.name = it.username
                                    participant.firstName = it.firstName
                                    participant.lastName = it.lastName
                                    participant.state = it.presence
                                }
                            } else {
                                null
                            }
                        }
                    )

                    callbackNeeded = currentContext === MapContextEnum.GROUP
                }
            }
        }

        // Fire generic list update event; Listener is responsible for figuring out what happened from above.
        if (callbackNeeded) {
            listener?.onListUpdated()
        }
    }

    /**
     * Only the call context is searched, and pins are matched by participant index, not userId. An
     * update with no matching pin is only logged.
     */
    override fun onLocationUpdated(p_eParticipantID: Int, location: LocationInfo) {
        val selectedPin = MapContextEnum.CURRENT_SELECTED_TX_CALL.context.pins.values.find {
            it.participant.index == p_eParticipantID
        }

        selectedPin?.let {
            it.locationInfo = MapPin.copyLocationInfo(location)
            it.aLocation = MapPin.toLocation(location)
            listener?.onPinLocated(it)
        } ?: Debugger.s(
            "MUC",
            "onLocation: skip index=$p_eParticipantID loc=${location.csvString}"
        )
    }

    /**
     * Call specific event. Syncs the pins of the selected call with its participants.
     */
    override fun onParticipantsChanged(participants: ArrayList<Participant>) {
        // Follows the same pattern as syncPinsWithList, but matches by userId against the
        // participant list. Matched pins get a new Participant built from the incoming one.
        // Unmatched participants get new pins keyed by userId. An empty list removes every pin.
        val pinsCopy = MapContextEnum.CURRENT_SELECTED_TX_CALL.context.pinsCopy

        val iterator = pinsCopy.iterator()
        val validPins = ArrayList<Participant>(participants.size)
        while (iterator.hasNext()) {
            val (_, pin) = iterator.next()
            val participant = participants.find { it.userId == pin.participant.userId }
            if (participant != null) {
                updatePinFromParticipant(pin, participant)
                validPins.add(participant)
            } else {
                iterator.remove() // Delete entries that are no longer participants
            }
        }

        // validPins holds the same instances found in participants, so minus removes exactly the
        // matched participants.
        if (participants.size > 0) {
            // Add new entries that don't have a pin yet
            participants.asSequence().minus(validPins.asSequence())
                .forEach {
                    pinsCopy[it.userId] = createPinFromParticipant(it)
                }
        }

        MapContextEnum.CURRENT_SELECTED_TX_CALL.context.replacePins(pinsCopy)

        // Fire generic list update event; Listener is responsible for figuring out what happened from above.
        listener?.onParticipantsUpdated()
    }

    /**
     * The configuration argument is not passed on; only the notification is forwarded.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        listener?.onConfigurationChanged()
    }

    override fun onCallEnded() {
    }

    override fun onCallFailed() {
    }

    override fun onCallReset() {
    }

    /**
     * Pins in the call context are matched by index. The matched pin is set to talking and every
     * other pin is cleared. When isEmergency is true, no talking flag changes and a null pin is
     * reported. isEmergency is sent as the second argument.
     */
    override fun onParticipantChanged(index: Int, participant: Participant?, isEmergency: Boolean) {
        // Marks the pin of the given participant as talking
        val pinsCopy = MapContextEnum.CURRENT_SELECTED_TX_CALL.context.pins.values
        var selectedPin: MapPin? = null
        if (!isEmergency) pinsCopy.forEach { pin ->
            if (pin.participant.index == index) {
                if (participant != null) {
                    updatePinFromParticipant(pin, participant)
                }
                pin.talking = true
                selectedPin = pin
            } else pin.talking = false
        }

        listener?.onParticipantSelected(selectedPin, isEmergency)
    }

    // Request the locations of the pins of the given context (if the context supports it)
    fun requestPinLocations(context: MapContextEnum) {
        Debugger.i(
            "MUC",
            "requestPinLocations mapContext=$context pinSize=${context.context.pins.size} " +
                    "sessionState=${commonUseCase.getSessionState()}"
        )

        val pins = context.context.pins
        // The GROUP and call contexts always pass this gate. ALL_CONTACTS or CONTACTS with no pins
        // return without any callback.
        if ((pins != null && pins.isNotEmpty()) || context === MapContextEnum.GROUP || context === MapContextEnum.CURRENT_SELECTED_TX_CALL) {

            when (context) {
                // Needs a bound service with a core. The request is sent with null rather than an
                // id array.
                MapContextEnum.ALL_CONTACTS -> {
                    if (ESChatServiceConnection.bound &&
                        ESChatServiceConnection.service?.service?.core != null
                    ) {
                        val allPins = MapContextEnum.ALL_CONTACTS.context.pins
                        if (allPins != null && allPins.isNotEmpty()) {
                            Debugger.i("MUC", "requestLocations size=${MapContextEnum.ALL_CONTACTS.context.pins.size}")

                            if (ESChatServiceConnection.bound) {
                                ESChatServiceConnection.service?.service?.core?.callHistory?.requestLocations(null)
                            }
                        } else {
                            listener?.onRequestDenied()
                        }
                    }
                }

                // Sends the keys of the context's own pins as ids. For example, pins keyed 3 and 8
                // give an array of 3 and 8 in map iteration order.
                MapContextEnum.CONTACTS -> {
                    if (pins != null && pins.isNotEmpty()) {
                        if (ESChatServiceConnection.bound) {
                            ESChatServiceConnection.service?.service?.core?.callHistory?.requestLocations(
                                pins.keys.toIntArray()
                            )
                        }
                    } else {
                        listener?.onRequestDenied()
                    }
                }

                // No service request is made here; the call controller republishes the call state
                // instead.
                MapContextEnum.CURRENT_SELECTED_TX_CALL -> {
                    // Re-publish the currently selected call and its active participant
                    mapSdkObserverUseCase.refreshSelectedCall()
                }

                else -> {
                    // Group specific request
                    if (context.context.gid > 0) {
                        // A group context with gid 0 sends nothing and reports nothing.
                        val gid = context.context.gid

                        if (gid > 0) {
                            if (ESChatServiceConnection.bound) {
                                ESChatServiceConnection.service?.service?.core?.callHistory?.requestGroupLocations(gid)
                            }
                        } else listener?.onRequestDenied()
                    }
                }
            }
        }
    }

    /**
     * Only assigns the context. Listener registration, the timer and the location request happen
     * in switchContext.
     */
    fun setMapContext(context: MapContextEnum) {
        currentContext = context
    }

    /**
     * The callback is set even when the service is unbound, so a later expiry still reaches
     * onExpired. Because onLocations calls this again, the cycle is: store timer, expire, request,
     * receive results, store timer again. The timeout passed is 60000.
     */
    fun startLocationUpdates() {
        pinLocationSource.callback = this

        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.sessionController?.let {
                it.storeWithTimeout(pinLocationSource.expiryListener, 60000)
            }
        }
    }

    /**
     * Clearing the callback and cancelling the stored timer together stop the cycle that
     * startLocationUpdates keeps going.
     */
    fun stopLocationUpdates() {
        pinLocationSource.callback = null

        if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.sessionController?.let {
                it.store.cancelTimer(pinLocationSource.expiryListener)
            }
        }
    }

    /**
     * Changes the live pins of the given context, not a copy.
     */
    fun clearPinSelection(mapContext: MapContextEnum) {
        mapContext.context.pins.values.forEach {
            it.selected = false
        }
    }

    /**
     * The copy's isEmergency is set from the source participant explicitly after construction.
     */
    private fun createPinFromParticipant(participant: Participant): MapPin {
        return MapPin().apply {
            this.participant = Participant(participant).also {
                it.isEmergency = participant.isEmergency
            }
        }
    }

    /**
     * Assigns a new Participant object to the pin rather than changing the existing one, with
     * isEmergency copied across.
     */
    private fun updatePinFromParticipant(pin: MapPin, participant: Participant) =
        pin.run {
            this.participant = Participant(participant).also {
                it.isEmergency = participant.isEmergency
            }
        }

    /**
     * Entries that are not ContactList entries leave the pin unchanged. A contact without presence
     * has its state reset to 0, which makes onLocations skip it.
     */
    private fun updatePinFromContactListEntry(pin: MapPin, entry: List.Entry) {
        if (entry is ContactList.Entry) {
            pin.participant.state = if (entry.hasPresence) entry.presence else 0
            pin.participant.name = entry.username
            pin.participant.firstName = entry.firstName
            pin.participant.lastName = entry.lastName
        }
    }

    /**
     * Receives this class's events. Every call goes through the nullable listener field, so
     * nothing is delivered while it is unset.
     */
    interface Listener {
        fun onPinsUpdated(context: MapContextEnum, validPins: Int)
        fun onContextSwitched(context: MapContextEnum)
        fun onRequestDenied()
        fun onModeChanged(mode: MapView.Mode)
        fun onDetailsChanged(details: Map<MapView.Details, Boolean>)
        fun onParticipantSelected(pin: MapPin?, isTx: Boolean)
        fun onPinLocated(pin: MapPin)
        fun onGroupUpdated()
        fun onGroupCleared(context: MapContextEnum)
        fun onContextLoaded(context: MapContextEnum)
        fun onContextReset(context: MapContextEnum)
        fun onListUpdated()
        fun onError(error: Int, extra: String?)
        fun onStateChanged(talker: Int)
        fun onLoadingChanged(isLoading: Boolean)
        fun onCallChanged(tx: Boolean, state: Int, rx: Boolean)
        fun onCallUpdated(call: CallItem)
        fun onParticipantsUpdated()
        fun onConfigurationChanged()
    }
}
