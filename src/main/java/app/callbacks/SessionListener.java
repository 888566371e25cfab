/*
 * Declares what a session reports to its owner: state changes, errors, list data, readiness, ring
 * and service state. It also supplies the password.
 */
package app.callbacks;

import com.milalia.eptt.core.common.List;

public interface SessionListener {

    public interface SessionStateListener {
        void onSessionStateChange(int sessionState);

        void onError(int eid, String edet);

        void onListData(List list);

        void onStateReady();

        void createFeatureIfEnabled();

        void onRingStateChange(int state);

        void onServiceStateUpdate();

        String getPassword();
    }
}
