/*
 * Switches the shared map use case between a group view and a contacts view, holding a lock on the
 * use case object so that two switches cannot interleave. When the requested content is not
 * already shown, each entry point performs a full context change and notifies the listener in the
 * order switched, reset, loaded around applying the new data. Otherwise it only restarts location
 * updates and requests pin positions. Both entry points end by setting the initialized flag from
 * whether a listener is attached.
 */
package app.map.model

import androidx.lifecycle.ViewModel
import app.map.context.MapPin
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import com.milalia.eptt.android.googlemap.domain.MapUseCase
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger

class MapViewModel2(
    val mapUseCase: MapUseCase
) : ViewModel() {

    /**
     * Select a group to configure the map context.
     */
    fun selectGroup(groupEntry: GroupList.Entry) {
        val oldContext: MapContextEnum
        synchronized(mapUseCase) {
            // A full switch happens when another context is active or when the group context holds
            // a different group; otherwise the current pins are refreshed.
            if (mapUseCase.currentContext != MapContextEnum.GROUP || !mapUseCase.currentContext.matchesGroup(groupEntry)) {
                // Load the new context, provide transition callbacks
                oldContext = mapUseCase.currentContext
                mapUseCase.setMapContext(MapContextEnum.GROUP)
                mapUseCase.clearPinSelection(oldContext)
                mapUseCase.listener?.onContextSwitched(oldContext)
                mapUseCase.listener?.onContextReset(mapUseCase.currentContext)
                // The group is applied between reset and loaded, so a listener sees the context
                // before and after it is populated.
                mapUseCase.currentContext.setGroup(groupEntry)
                mapUseCase.listener?.onContextLoaded(mapUseCase.currentContext)
            } else {
                // Retrieve location updates for the context
                if (mapUseCase.currentContext == MapContextEnum.GROUP) {
                    mapUseCase.startLocationUpdates()
                    mapUseCase.requestPinLocations(mapUseCase.currentContext)
                }
            }
            // Set to true only when no listener is attached at this point; showContactPins logs
            // the flag as pending.
            mapUseCase.initialized = mapUseCase.listener == null
        }
    }

    /**
     * Display active contacts on the map.
     */
    fun showContactPins(contacts: ArrayList<ContactList.Entry>) {
        // Built outside the lock, and contacts without a location are skipped: of three contacts
        // where only one has a location, one pin with state 0 results.
        val pins = arrayListOf<MapPin>()
        contacts.forEach { contact ->
            if (contact.hasLocation) {
                MapPin().apply {
                    participant.apply {
                        userId = contact.id
                        name = contact.username
                        firstName = contact.firstName
                        lastName = contact.lastName
                        state = 0
                    }
                    pins.add(this)
                }
            }
        }

        synchronized(mapUseCase) {
            Debugger.i("MUC", "showContactsPins context=${mapUseCase.currentContext} pins.size=${pins.size} listener=${mapUseCase.listener} pending=${mapUseCase.initialized}")

            // Compared against the freshly built pin list, so a contacts context whose pins differ
            // is fully reloaded.
            if (mapUseCase.currentContext != MapContextEnum.CONTACTS || !mapUseCase.currentContext.matchesContacts(pins)) {
                val oldContext = mapUseCase.currentContext
                mapUseCase.setMapContext(MapContextEnum.CONTACTS)
                mapUseCase.clearPinSelection(oldContext)
                mapUseCase.listener?.onContextSwitched(oldContext)
                mapUseCase.listener?.onContextReset(mapUseCase.currentContext)
                mapUseCase.currentContext.context.setPins(pins)
                mapUseCase.listener?.onContextLoaded(mapUseCase.currentContext)
            } else {
                // Retrieve location updates for the context
                if (mapUseCase.currentContext == MapContextEnum.CONTACTS) {
                    mapUseCase.startLocationUpdates()
                    mapUseCase.requestPinLocations(mapUseCase.currentContext)
                }
            }
            mapUseCase.initialized = mapUseCase.listener == null
        }
    }
}
