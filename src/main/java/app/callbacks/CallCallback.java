/*
 * Declares the callbacks a call's UI side receives: updates, endings, state changes, floor grant,
 * taken and deny events, location updates and emergency changes.
 */
package app.callbacks;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

public interface CallCallback {

    public interface CallUiListener {
        void callUpdate();

        void callEnded(int reason);

        void callStateChange(int state);

        void floorGrant(int state);

        void floorTaken(Participant participant, boolean persistent);

        void floorDeny();

        void onLocationUpdate(int userId, LocationInfo location);

        void onEmergencyStateChanged();

        void onEmergencyCancelled();
    }

}
