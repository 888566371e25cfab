/*
 * Defines the callbacks for service events: PTT call start, update and end, session and key
 * events, earpiece or speaker switches, message and missed-call notices, invalid software, and
 * status changes. setCoreService hands the ESChatService to the implementer.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.MessageMetaData;

public interface ESChatServiceNotification {
    void startPttCall(int selectMode, CallType type, String ipAddress, int jniState, String groupName, boolean unsecuredToSecured, boolean secured);

    void updatePttCall(int tcallState, int tfromId, String groupName, boolean granted, boolean unsecuredToSecured);

    void sessionUpdate(int state);

    void pttKeyPressed();

    void notifyEarpieceMode();

    void notifySpeakerMode();

    void endPttCall(int tendReason, int endCode);

    void messageNotify(long eventTypeMsg, MessageMetaData[] messageMetaData);

    /**
     * This overload carries a command and one argument instead of a long event type.
     */
    void messageNotify(int command, int arg0, MessageMetaData[] messageMetaData);

    void missedCallNotify(CallHistEntry callHistEntry);

    void softwareInvalid();

    void setCoreService(ESChatService host);

    void statusUpdate(Status status, int appUpdateLevel);

    /**
     * Type of PTT call.
     */
    enum CallType {
        /**
         * Private call
         */
        PRIVATE,
        /**
         * Adhoc call
         */
        ADHOC,
        /**
         * Group call
         */
        GROUP
    }

    /**
     * User status
     */
    enum Status {
        /**
         * NORMAL, DND and ERROR are the only statuses statusUpdate can report.
         */
        NORMAL,
        DND,
        ERROR
    }
}
