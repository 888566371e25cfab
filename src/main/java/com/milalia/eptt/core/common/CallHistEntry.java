package com.milalia.eptt.core.common;

import java.util.UUID;

/**
 * Record of one finished call or received message for the call history.
 */
public class CallHistEntry {
    public static final class CallType {
        /**
         * Values for callType.
         */
        public static final int ADHOC = 0;
        public static final int GROUP = 1;
    }

    /**
     * Represents the call participants.
     */
    public static class Participant {
        /** User or group id */
        public int userId;

        /** SIP username */
        public String username;

        /** "John" - optional (null if unspecified) */
        public String firstName;

        /** "Doe" - optional (null if unspecified) */
        public String lastName;

        public Participant(int userId, String username, String firstName, String lastName) {
            this.userId = userId;
            this.username = username;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    /** The call is either adhoc or group */
    public int callType = CallType.ADHOC;

    /** The call is either an incoming audio call, outgoing audio call, or sds received */
    public int callAnswerType = 0; // incomingAudio, outgoingAudio, or sdsMessageReceived

    /** The call is either mobile-originated or mobile-terminated */
    public boolean mobileOriginated = false;

    /** True if the call was missed by the owner of the database (incoming only) */
    public boolean missed = false;

    /** One of the EndReason codes in {@link CallEndReason} */
    public int endReason = 0;

    /** The duration of the call in milliseconds */
    public int duration = 0;

    /** Added on call end */
    public long timestamp = 0;

    /** The page originator - applies when callState==SDS */
    public Participant originator = null;

    /** Array of participants (adhoc or group call) */
    public java.util.List<Participant> participants = null;

    /** The group id. Applies to a GROUP call */
    public int groupId = 0;

    /**
     * The group name. Will be null for an ADHOC call
     */
    public String groupName = null;

    /**
     * The recording UUID. Will be null if no voice recorder file exists
     */
    public UUID voiceRecorderUuid = null;
    /**
     * The recording key. Will be null if no voice recorder file exists
     */
    public byte[] voiceRecorderKey = null;
    /**
     * The recording nonce. Will be null if no voice recorder file exists
     */
    public byte[] voiceRecorderNonce = null;

}
