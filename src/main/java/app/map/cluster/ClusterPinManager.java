package app.map.cluster;

import app.map.context.MapPin;
import b.i.d.a.b.c;
import b.i.d.a.b.d.e;

import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;

public final class ClusterPinManager {
    public final PinClusterRenderer renderer;
    public final HashMap<Integer, MapPin> pinsByUserId;
    public final c<MapPin> clusterManager;

    public ClusterPinManager(c<MapPin> clusterManager, PinClusterRenderer renderer) {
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

        e<MapPin> algorithm = this.clusterManager.i;
        // The algorithm's lock must be taken before its store changes and released in the finally,
        // even if removal throws.
        algorithm.g();

        boolean removed;
        try {
            removed = algorithm.b.b(mapPin);
        } finally {
            algorithm.h();
        }

        return removed;
    }

    public final void reset() {
        String tag = "CMC";
        String msg = "reset " + this.pinsByUserId.size() + ", mClusters=" + this.clusterManager.h.b().size() + ", mUsers=" + this.clusterManager.g.b().size();
        Debugger.i(tag, msg);
        this.pinsByUserId.clear();

        e<MapPin> algorithm = this.clusterManager.i;
        // Same lock discipline as removePin: take the lock before clearing the store and release
        // it in the finally.
        algorithm.g();

        try {
            algorithm.b.e();
        } finally {
            algorithm.h();
        }
    }
}
