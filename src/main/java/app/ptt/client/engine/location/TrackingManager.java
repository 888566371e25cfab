/*
 * Holds what location tracking needs: the platform context, fixed at construction, and a tracking
 * listener that stays null until assigned.
 */
package app.ptt.client.engine.location;

import app.callmanager.CallManager;
import app.core.api.PlatformContext;

/**
 * Location tracking (feature key 19). The engine creates it on the first ProtocolVersion IE that
 * allows tracking and then starts tracking (CallManager.startTracking) on every such IE.
 */
public class TrackingManager {
    public final PlatformContext platform;
    public CallManager.TrackingListener listener = null;

    public TrackingManager(PlatformContext platform) {
        this.platform = platform;
    }
}
