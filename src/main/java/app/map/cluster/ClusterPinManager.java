package app.map.cluster;

import app.map.context.MapPin;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.Algorithm;

import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;

public final class ClusterPinManager {
    public final PinClusterRenderer renderer;
    public final HashMap<Integer, MapPin> pinsByUserId;
    public final ClusterManager<MapPin> clusterManager;

    public ClusterPinManager(ClusterManager<MapPin> clusterManager, PinClusterRenderer renderer) {
        super();
        this.clusterManager = clusterManager;
        this.renderer = renderer;
        this.pinsByUserId = new HashMap<>();
    }

    /**
     * The id entry is dropped even if the algorithm no longer holds the pin, so the map and the
     * algorithm can briefly disagree.
     */
    public final boolean removePin(MapPin mapPin) {
        this.pinsByUserId.remove(Integer.valueOf(mapPin.participant.userId));

        Algorithm<MapPin> algorithm = this.clusterManager.getAlgorithm();
        // The algorithm's lock must be taken before its store changes and released in the finally,
        // even if removal throws.
        algorithm.lock();

        boolean removed;
        try {
            removed = algorithm.removeItem(mapPin);
        } finally {
            algorithm.unlock();
        }

        return removed;
    }

    public final void reset() {
        String tag = "CMC";
        String msg = "reset " + this.pinsByUserId.size() + ", mClusters=" + this.clusterManager.getClusterMarkerCollection().getMarkers().size() + ", mUsers=" + this.clusterManager.getMarkerCollection().getMarkers().size();
        Debugger.i(tag, msg);
        this.pinsByUserId.clear();

        Algorithm<MapPin> algorithm = this.clusterManager.getAlgorithm();
        // Same lock discipline as removePin: take the lock before clearing the store and release
        // it in the finally.
        algorithm.lock();

        try {
            algorithm.clearItems();
        } finally {
            algorithm.unlock();
        }
    }

    /**
     * Adds the pin, or replaces the one held for its user so its new position and state are
     * clustered. Returns whether the algorithm took the pin.
     */
    public final boolean addPin(MapPin mapPin) {
        MapPin previous = this.pinsByUserId.put(Integer.valueOf(mapPin.participant.userId), mapPin);

        Algorithm<MapPin> algorithm = this.clusterManager.getAlgorithm();
        // Same lock discipline as removePin.
        algorithm.lock();

        boolean added;
        try {
            // Pins are equal by user id, so the held pin is removed before the new one is added.
            if (previous != null) {
                algorithm.removeItem(previous);
            }
            added = algorithm.addItem(mapPin);
        } finally {
            algorithm.unlock();
        }

        return added;
    }

    /**
     * Reclusters, so the map shows the pins added and removed since the last redraw.
     */
    public final void redraw() {
        this.clusterManager.cluster();
    }
}
