/*
 * Holds the state of one map view: the camera view, the pins keyed by participant user id, a group
 * id and three flags. Pin access is guarded by the object's own monitor: setPins, getPinsCopy,
 * replacePins and runAtomically all lock it, so a process given to runAtomically sees no
 * replacement from those methods while it runs. toContactList uses that lock to select pins and
 * turns them into contact entries, and the equality, hashing and printing methods cover the same
 * six fields.
 */
package app.map.context;

import com.milalia.eptt.android.googlemap.domain.MapContextGeoSelection;
import com.milalia.eptt.android.googlemap.domain.MapView;
import com.milalia.eptt.core.common.ContactList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MapContext {
    public final MapView mapView;
    /**
     * Keyed by participant user id, as setPins shows; the field is final, so replacing pins means
     * changing the map's contents.
     */
    public final ConcurrentHashMap<Integer, MapPin> pins;
    public int gid;
    public boolean listenOnly;
    public boolean canInitiate;
    public boolean displayedBefore;

    // Each set bit in mask replaces the matching argument with its default value
    public MapContext(MapView view, ConcurrentHashMap pins, int gid, boolean listenOnly, boolean canInitiate, boolean displayedBefore, int mask) {
        if ((mask & 1) != 0) {
            view = new MapView(0.0, 0.0, 0.0f, 0.0f, null, null, 63);
        }
        if ((mask & 2) != 0) {
            pins = new ConcurrentHashMap<>();
        }
        gid = (mask & 4) != 0 ? 0 : gid;
        listenOnly = (mask & 8) != 0 ? false : listenOnly;
        // Unlike the other flags, canInitiate defaults to true.
        canInitiate = (mask & 16) != 0 ? true : canInitiate;
        displayedBefore = (mask & 32) != 0 ? false : displayedBefore;
        this.mapView = view;
        this.pins = pins;
        this.gid = gid;
        this.listenOnly = listenOnly;
        this.canInitiate = canInitiate;
        this.displayedBefore = displayedBefore;
    }

    /**
     * Bit 2 of mask forces replace to true; with replace false the incoming pins are merged,
     * overwriting entries with the same key and keeping the rest. Clear and putAll both run under
     * the monitor, so the other synchronized methods see them as one change.
     */
    public static void replacePins$default(MapContext mapContext, ConcurrentHashMap pins, boolean replace, int mask) {
        if ((mask & 2) != 0) {
            replace = true;
        }
        synchronized (mapContext) {
            if (replace) {
                synchronized (mapContext) {
                    mapContext.pins.clear();
                }
            }
            mapContext.pins.putAll(pins);
        }
    }

    /**
     * Replaces all pins with the given ones.
     */
    public final void replacePins(ConcurrentHashMap<Integer, MapPin> pins) {
        replacePins$default(this, pins, true, 0);
    }

    /**
     * Returns a new map with the same entries; the MapPin objects themselves are shared with this
     * context, not copied.
     */
    public final synchronized ConcurrentHashMap<Integer, MapPin> getPinsCopy() {
        return new ConcurrentHashMap<>(pins);
    }

    public final ArrayList<ContactList.Entry> toContactList() {
        ArrayList<ContactList.Entry> contacts = new ArrayList<>(0);
        HashMap geoTable = new HashMap(0);
        // The selection runs under this object's lock; every value it leaves in geoTable is cast
        // to MapPin below.
        runAtomically(new MapContextGeoSelection(this, geoTable));
        if (!geoTable.isEmpty()) {
            Set<Map.Entry> entrySet = geoTable.entrySet();
            // Contacts come out in HashMap iteration order, which is unspecified; an empty table
            // gives an empty list.
            for (Map.Entry entry : entrySet) {
                MapPin mapPin = (MapPin) entry.getValue();
                ContactList.Entry contact = new ContactList.Entry();
                contact.id = mapPin.participant.userId;
                contact.username = mapPin.participant.name;
                contact.firstName = mapPin.participant.firstName;
                contact.lastName = mapPin.participant.lastName;
                contacts.add(contact);
            }
        }
        return contacts;
    }

    /**
     * Holds the monitor for the whole process, so setPins, getPinsCopy and replacePins wait until
     * it returns.
     */
    public final synchronized void runAtomically(Function0<Unit> process) {
        process.invoke();
    }

    /**
     * Clears first, so a null list leaves no pins; if two pins share a user id, the later one in
     * the list wins.
     */
    public final synchronized void setPins(ArrayList<MapPin> list) {
        synchronized (this) {
            pins.clear();
        }
        if (list != null) {
            for (MapPin mapPin : list) {
                pins.put(mapPin.participant.userId, mapPin);
            }
        }
    }

    /**
     * Mask 63 sets all six bits, so every field takes its default: a new MapView, an empty map,
     * gid 0, listenOnly false, canInitiate true and displayedBefore false; the false passed for
     * canInitiate is ignored.
     */
    public MapContext() {
        this(null, null, 0, false, false, false, 63);
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof MapContext)) {
                return false;
            }
            MapContext mapContext = (MapContext) other;
            // pins is compared by content, and MapPin equality itself depends only on user id.
            if (!Intrinsics.areEqual(this.mapView, mapContext.mapView) || !Intrinsics.areEqual(this.pins, mapContext.pins) || this.gid != mapContext.gid || this.listenOnly != mapContext.listenOnly || this.canInitiate != mapContext.canInitiate || this.displayedBefore != mapContext.displayedBefore) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        MapView mapView = this.mapView;
        // Combines the same six fields as equals with the usual multiplier of 31, so equal
        // contexts hash alike.
        int viewHash = (mapView != null ? mapView.hashCode() : 0) * 31;
        ConcurrentHashMap<Integer, MapPin> pinMap = this.pins;
        int result = ((((viewHash + (pinMap != null ? pinMap.hashCode() : 0)) * 31) + this.gid) * 31) + (this.listenOnly ? 1 : 0);
        return (((result * 31) + (this.canInitiate ? 1 : 0)) * 31) + (this.displayedBefore ? 1 : 0);
    }

    /**
     * One [name, value] row per field, for the support e-mail.
     */
    public final ArrayList<ArrayList<String>> getDebugInfo() {
        ArrayList<ArrayList<String>> info = new ArrayList<>();
        info.add(row("view", this.mapView));
        info.add(row("pins", this.pins));
        info.add(row("gid", this.gid));
        info.add(row("listenOnly", this.listenOnly));
        info.add(row("canInitiate", this.canInitiate));
        info.add(row("displayedBefore", this.displayedBefore));
        return info;
    }

    /**
     * String.valueOf turns a null value into the text null rather than throwing; gid 12 gives the
     * row gid, 12.
     */
    private static ArrayList<String> row(String name, Object value) {
        ArrayList<String> row = new ArrayList<>(2);
        row.add(name);
        row.add(String.valueOf(value));
        return row;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MapContext(view=");
        builder.append(this.mapView);
        builder.append(", pins=");
        builder.append(this.pins);
        builder.append(", gid=");
        builder.append(this.gid);
        builder.append(", listenOnly=");
        builder.append(this.listenOnly);
        builder.append(", canInitiate=");
        builder.append(this.canInitiate);
        builder.append(", displayedBefore=");
        builder.append(this.displayedBefore);
        builder.append(")");
        return builder.toString();
    }
}
