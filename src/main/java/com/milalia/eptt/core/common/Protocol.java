/*
 * Gathers the fixed numbers and strings that the rest of the code uses to build and read protocol
 * messages. These cover provisioning URLs, protocol versions, list and name limits, key, nonce and
 * signature sizes, message and information-element ids, vocoder formats, status codes, and
 * service, sub-protocol and feature ids. Every field is static final and set from literals or
 * other constants, so each is a compile-time constant that Java copies into the classes using it,
 * and those classes must be recompiled after a value here changes. Several sizes are derived from
 * others, so changing one bit count also changes the byte counts built from it.
 */
package com.milalia.eptt.core.common;

@SuppressWarnings("WeakerAccess")
public final class Protocol {

    /**
     * Two separate sentinels for an unset call id: -1 for the new form and 0xffff (65535, all
     * sixteen low bits set) for the old form, so which one marks "invalid" depends on which form
     * an id is held in.
     */
    public static final int NEW_CALLID_INVALID = -1;
    public static final int OLD_CALLID_INVALID = 0xffff;

    /**
     * Both full provisioning URLs below are concatenated from this domain, so changing it moves
     * both of them at once.
     */
    public static final String SLA_BRANDED_DOMAIN = "vendor.example";

    public static final String PROVISION_URL_SUFFIX = "/provision/handset.php";
    /**
     * Each prefix ends in a dot so that a domain can be appended directly after it, as the two
     * full URLs below do with SLA_BRANDED_DOMAIN and PROVISION_URL_SUFFIX.
     */
    public static final String TEST_PROVISION_URL_PREFIX = "https://provision-b.";
    public static final String LOCAL_PROVISION_URL_PREFIX = "https://localprovision.";
    /**
     * Concatenates the test prefix, the branded domain and the handset path, so it differs from
     * PROVISION_ACTIVATE_URL only in the first host label.
     */
    @Deprecated
    public static final String PROVISIONTEST_ACTIVATE_URL = TEST_PROVISION_URL_PREFIX + SLA_BRANDED_DOMAIN + PROVISION_URL_SUFFIX;
    /**
     * Built from the same domain and suffix as the test URL, so any change to SLA_BRANDED_DOMAIN
     * or PROVISION_URL_SUFFIX moves both URLs together.
     */
    public static final String PROVISION_ACTIVATE_URL = "https://provision." + SLA_BRANDED_DOMAIN + PROVISION_URL_SUFFIX;

    //protocol versions
    public static final int EPTT_PROTOCOL_VERSION_12 = 12;
    public static final int EPTT_PROTOCOL_VERSION_13 = 13;
    /**
     * Aliases version 13 instead of repeating the literal, so moving to a newer version means
     * adding a constant and repointing this line.
     */
    public static final int EPTT_PROTOCOL_VERSION = EPTT_PROTOCOL_VERSION_13;
    public static final int DATA_PROTOCOL_VERSION = 0x80;

    //constraints
    public static final int ADHOC_CALL_MAX = 128;
    public static final int CONTACTS_MAX = 895;
    public static final int GROUPS_MAX = 511;
    public static final int GROUP_MEMBERS_MAX = 255;
    /**
     * ENTERPRISE_GROUPNAME_BYTES_LEN_MAX equals this limit times CODE_POINTS_PER_CHAR (33 × 3 =
     * 99), but it is written as its own literal, so the two must be changed together by hand.
     */
    public static final int ENTERPRISE_GROUPNAME_LEN_MAX = 33;
    @SuppressWarnings("unused")
    public static final int ENTERPRISE_GROUPNAME_BYTES_LEN_MAX = 99;
    /**
     * USERNAME_BYTES_LEN_MAX is this limit times CODE_POINTS_PER_CHAR (24 × 3 = 72), kept as a
     * separate literal rather than computed, and the older V11 limit of 16 is shorter.
     */
    public static final int USERNAME_LEN_MAX = 24;
    public static final int USERNAME_BYTES_LEN_MAX = 72;
    @SuppressWarnings("unused")
    public static final int USERNAME_LEN_MAX_V11 = 16;
    public static final int CALL_MAX = 255;
    public static final int ADHOC_CALL_SELF_INDEX = 1023;

    //hash key and signatures
    public static final int HASH_SIZE_BITS = 384;
    /**
     * 384 / 8 gives 48 bytes, and HTTP_SIGNATURE_SIZE_BYTES reuses this value, so the HTTP
     * signature length follows any change to the hash size.
     */
    public static final int HASH_SIZE_BYTES = HASH_SIZE_BITS / 8;
    public static final int HTTP_NONCE_SIZE_BYTES = 4;
    public static final int HTTP_SIGNATURE_SIZE_BYTES = HASH_SIZE_BYTES;
    public static final int HTTP_KEY_SIZE_BITS = 384;
    /**
     * Also 48 bytes, but computed from its own bit count, so it does not follow HASH_SIZE_BITS.
     */
    public static final int HTTP_KEY_SIZE_BYTES = HTTP_KEY_SIZE_BITS / 8;
    /**
     * 24 is a literal equal to half of HASH_SIZE_BYTES, not derived from it, so changing the hash
     * size leaves this value as it is.
     */
    public static final int HMAC_SIGNATURE_SIZE_BYTES = 24;

    //ECDSA / ECDH
    public static final int ECDSA_KEY_SIZE_BITS = 384;
    public static final int ECDSA_PRIVATE_KEY_SIZE_BYTES = ECDSA_KEY_SIZE_BITS / 8;
    /**
     * Twice the 48-byte private key size plus one byte, 48 × 2 + 1 = 97, the length of an
     * uncompressed elliptic-curve point: one format byte followed by both coordinates.
     */
    public static final int ECDSA_PUBLIC_KEY_SIZE_BYTES = ECDSA_PRIVATE_KEY_SIZE_BYTES * 2 + 1;
    public static final int ECDSA_CHALLENGE_SIZE_BYTES = 48;
    public static final int ECDSA_SIGNATURE_NONCE_SIZE_BYTES = 16;
    public static final int ECDSA_SIGNATURE_SIZE_BYTES = 48;
    public static final int ECDH_KEY_SIZE_BITS = 384;
    public static final int ECDH_PRIVATE_KEY_SIZE_BYTES = ECDH_KEY_SIZE_BITS / 8;
    /**
     * Same formula as the ECDSA public key and also 97 bytes; changing ECDH_KEY_SIZE_BITS resizes
     * both ECDH byte counts together.
     */
    public static final int ECDH_PUBLIC_KEY_SIZE_BYTES = ECDH_PRIVATE_KEY_SIZE_BYTES * 2 + 1;
    public static final int MAC_KEY_SIZE_BITS = 384;
    public static final int MAC_KEY_SIZE_BYTES = MAC_KEY_SIZE_BITS / 8;
    public static final int IDLE_KEY_SIZE_BITS = 256;
    /**
     * 256 / 8 gives 32 bytes, which is also the size of the voice-protection and call keys below,
     * while the MAC and SOD keys are 48 bytes.
     */
    public static final int IDLE_KEY_SIZE_BYTES = IDLE_KEY_SIZE_BITS / 8;

    public static final int VP_KEY_SIZE_BITS = 256;
    public static final int VP_KEY_SIZE_BYTES = VP_KEY_SIZE_BITS / 8;
    public static final int CALL_KEY_SIZE_BITS = 256;
    public static final int CALL_KEY_SIZE_BYTES = CALL_KEY_SIZE_BITS / 8;
    public static final int CALL_NONCE_SIZE_BYTES = 9;
    public static final int CIPHER_BLOCK_SIZE_BYTES = 16;
    public static final int SOD_KEY_SIZE_BITS = 384;
    public static final int SOD_KEY_SIZE_BYTES = SOD_KEY_SIZE_BITS / 8;
    public static final int IDLE_NONCE_SIZE_BYTES = 12;

    //ip address type
    public static final int IP_ADDRESS_TYPE_V4 = 0;
    public static final int IP_ADDRESS_TYPE_V6 = 1;

    //other
    public static final int CODE_POINTS_PER_CHAR = 3; //UTF-8

    //protocol
    public static final int MAX_ACTIVE_CALLS = 8;
    /**
     * Message ids are not declared in numeric order (16 comes after 22, and 49 to 54 sit near the
     * end of the class), and values such as 3, 5 to 9 and 12 to 15 are unassigned, so check the
     * whole class for a clash before adding one.
     */
    public static final int PROTOCOL_MSG_REGISTER = 1;
    public static final int PROTOCOL_MSG_REGISTER_ACK = 2;

    public static final int PROTOCOL_MSG_TRYING = 4;

    @Deprecated
    public static final int PROTOCOL_MSG_CANCEL = 10;
    @Deprecated
    public static final int PROTOCOL_MSG_CANCEL_ACK = 11;

    public static final int PROTOCOL_MSG_LIST_COMPLETE = 21;
    public static final int PROTOCOL_MSG_LIST_COMPLETE_ACK = 22;

    public static final int PROTOCOL_MSG_UPDATE_PRESENCE = 16;

    @Deprecated
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V9 = 56;
    @Deprecated
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V9 = 57;

    public static final int PROTOCOL_MSG_PING = 44;
    public static final int PROTOCOL_MSG_PING_ACK = 45;

    public static final int PROTOCOL_MSG_AUTHENTICATE = 53;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE = 42;
    public static final int PROTOCOL_MSG_CONFIG_UPDATE_ACK = 43;
    public static final int PROTOCOL_MSG_REGISTER_V12 = 58;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_REQ_V13 = 59;
    public static final int PROTOCOL_MSG_GROUP_PRESENCE_ACK_V13 = 60;

    public static final int PROTOCOL_MSG_CANCEL_V13 = 61;
    public static final int PROTOCOL_MSG_CANCEL_ACK_V13 = 62;
    /**
     * One above the largest message id declared, PROTOCOL_MSG_CANCEL_ACK_V13 = 62; a new id of 63
     * or more would also need this bound raised to stay below it.
     */
    public static final int PROTOCOL_MSG_MAX = 63;

    /**
     * Information-element ids are numbered apart from message ids and overlap them: 42 is both
     * PROTOCOL_MSG_CONFIG_UPDATE and PROTOCOL_IE_FULLY_QUALIFIED_NAME_CALL, so a raw number only
     * has meaning once it is known to name a message or an element.
     */
    public static final int PROTOCOL_IE_SOFTWARE_INFO = 1;
    public static final int PROTOCOL_IE_SESSION_RESET = 3;
    public static final int PROTOCOL_IE_DATA_PROTOCOL_PROFILES = 4;
    /**
     * Numbered 67 though declared among the low ids; 64 to 66 are not assigned to any element
     * here.
     */
    public static final int PROTOCOL_IE_EMERGENCY_USER = 67;

    @Deprecated
    public static final int PROTOCOL_IE_ADHOC_CALL = 6; //also called adhoc group

    public static final int PROTOCOL_IE_FEATURE_VERSIONS = 7;

    public static final int PROTOCOL_IE_NEXT_IE_BIG = 8;
    public static final int PROTOCOL_IE_TIME_TO_LIVE = 9;
    public static final int PROTOCOL_IE_LIST_ROW_BUNDLE = 10;
    public static final int PROTOCOL_IE_CONFIG_UPDATE = 11;
    public static final int PROTOCOL_IE_HMAC_SIGNATURE = 12;
    public static final int PROTOCOL_IE_DSA_SIGNATURE = 13;
    public static final int PROTOCOL_IE_CHALLENGE = 14;
    public static final int PROTOCOL_IE_CHALLENGE_RESPONSE = 15;
    public static final int PROTOCOL_IE_NONCE = 16;
    public static final int PROTOCOL_IE_EPHEMERAL_PUBLIC_KEY = 17;

    @Deprecated
    public static final int PROTOCOL_IE_GW_INVITE_ADDRESS = 20;

    @Deprecated
    public static final int PROTOCOL_IE_SOURCE_ADDRESS = 19;
    public static final int PROTOCOL_IE_FEATURE_SUPPORTED = 21;
    public static final int PROTOCOL_IE_MESSAGE_NOTIFY = 22;
    public static final int PROTOCOL_IE_SUBSCRIPTION_TIMEOUT = 23;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS = 27;
    public static final int PROTOCOL_IE_NETWORK_TYPE = 30;
    public static final int PROTOCOL_IE_LOCATION_TRACKING_CONFIG = 31;
    public static final int PROTOCOL_IE_TIMESTAMP = 32;
    public static final int PROTOCOL_IE_CALL_TIMERS = 33;
    public static final int PROTOCOL_IE_DATA_DESCRIPTION = 34;
    public static final int PROTOCOL_IE_PRESENCE_GROUPS_V9 = 35;
    public static final int PROTOCOL_IE_CALL_TYPE = 38;
    public static final int PROTOCOL_IE_SERVICE_STATE = 41;
    public static final int PROTOCOL_IE_LOCATION_V9 = 44;
    public static final int PROTOCOL_IE_SENT_MESSAGE_STATE_NOTIFY = 46;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE = 47;
    public static final int PROTOCOL_IE_MULTI_CALL_SUPPORT = 48;
    public static final int PROTOCOL_IE_ACTIVE_CALL_STATE_V11 = 49;
    public static final int PROTOCOL_IE_LOCATION_V11 = 50;
    public static final int PROTOCOL_IE_PROTOCOL_VERSIONS = 51;
    public static final int PROTOCOL_IE_LIST_VERSION = 52;
    public static final int PROTOCOL_IE_PRESENCE_CONTACTS_V11 = 53;
    public static final int PROTOCOL_IE_GROUP_CALL_V11 = 54;
    public static final int PROTOCOL_IE_REDUNDANCY_STATUS = 55;
    public static final int PROTOCOL_IE_SERVER_CONNECTION_STATUS = 56;
    public static final int PROTOCOL_IE_UID = 57;
    public static final int PROTOCOL_IE_WAKE_UP = 58;
    @Deprecated
    public static final int PROTOCOL_IE_APNS_TOKEN = 59;
    public static final int PROTOCOL_IE_VERSION_INFO = 60;
    public static final int PROTOCOL_IE_EMERGENCY_CALL = 61;
    public static final int PROTOCOL_IE_RE_INVITE = 62;
    public static final int PROTOCOL_IE_REQUEST_TO_TALK = 63;
    public static final int PROTOCOL_IE_NETWORK_FAILURE_REPORT = 68;
    public static final int PROTOCOL_IE_CALL_DROP_REPORT = 69;
    public static final int PROTOCOL_IE_ADHOC_LIST_ROW_V12 = 70;
    public static final int PROTOCOL_IE_USER_ID_CALL = 71;
    public static final int PROTOCOL_IE_CONTACT_BLOCK_V12 = 72;
    public static final int PROTOCOL_IE_GROUP_BLOCK_V12 = 73;
    public static final int PROTOCOL_IE_ORIGINATOR_V12 = 74;
    public static final int PROTOCOL_IE_APNS_TOKEN_V12 = 75;
    public static final int PROTOCOL_IE_SELECTED_TX = 76;
    public static final int PROTOCOL_IE_CALL_ID = 77;
    public static final int PROTOCOL_IE_ADHOC_CALL_V13 = 78;
    public static final int PROTOCOL_IE_INITIALIZE_HMAC = 79;
    public static final int PROTOCOL_IE_ADDRESS_NAME_DP = 80;
    public static final int PROTOCOL_IE_ADHOC_LIST_TOKEN = 81;
    /**
     * Declared last but numbered 42, so it falls between PROTOCOL_IE_SERVICE_STATE (41) and
     * PROTOCOL_IE_LOCATION_V9 (44).
     */
    public static final int PROTOCOL_IE_FULLY_QUALIFIED_NAME_CALL = 42;

    //vocoder
    public static final int VOCODER_FORMAT_MASK = 0x1f;
    public static final int VOCODER_FORMAT_OPUS_WB_10 = 3; // 10 ms TX frame
    public static final int VOCODER_FORMAT_OPUS_WB_5 = 4; // 5 ms TX frame
    public static final int VOCODER_FORMAT_OPUS_WB_2 = 6; // 2.5 ms TX frame
    public static final int VOCODER_FORMAT_OPUS_NB = 0x0b; // narrowband

    //data protocol
    public static final int DATA_DESC_IE_VP_LENGTH = 62; // Data Description IE : Voice Protection
    public static final int DATA_DESC_IE_NOVP_LENGTH = 21; // Data Description IE : No Encryption

    /**
     * Data-protocol ids are numbered apart from the PROTOCOL_MSG ids and run from 1 to 48, with 27
     * and 32 to 36 unassigned and 43 declared after 44.
     */
    public static final int DATA_PROTOCOL_MSG_NOTIFY = 1;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY = 2;
    public static final int DATA_PROTOCOL_MSG_HELLO = 3;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN = 4;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_ACK = 5;
    public static final int DATA_PROTOCOL_MSG_TRYING_ACK = 6;
    public static final int DATA_PROTOCOL_MSG_ACK = 7;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT_ACK = 8;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_NAME = 9;
    public static final int DATA_PROTOCOL_MSG_HELLO_ACK = 10;
    public static final int DATA_PROTOCOL_MSG_HMAC_SIGNATURE = 11;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_PING = 12;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REQUEST = 13;
    public static final int DATA_PROTOCOL_MSG_FLOOR_GRANT = 14;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_ACK = 15;
    public static final int DATA_PROTOCOL_MSG_FLOOR_RELEASE = 16;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE = 17;
    public static final int DATA_PROTOCOL_MSG_FLOOR_IDLE_ACK = 18;
    public static final int DATA_PROTOCOL_MSG_FLOOR_DENY_ACK = 19;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE = 20;
    public static final int DATA_PROTOCOL_MSG_FLOOR_REVOKE_ACK = 21;
    public static final int DATA_PROTOCOL_MSG_CANCEL = 22;
    public static final int DATA_PROTOCOL_MSG_CANCEL_ACK = 23;
    public static final int DATA_PROTOCOL_MSG_BYE = 24;
    public static final int DATA_PROTOCOL_MSG_BYE_ACK = 25;
    public static final int DATA_PROTOCOL_MSG_OK = 26;
    public static final int DATA_PROTOCOL_MSG_RINGING = 28;
    public static final int DATA_PROTOCOL_MSG_RINGING_ACK = 29;
    public static final int DATA_PROTOCOL_MSG_LOCATION_V9 = 30;
    public static final int DATA_PROTOCOL_MSG_NOTIFY_V11 = 31;

    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE = 37;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_ACK = 38;
    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_TX_REPORT = 39;
    public static final int DATA_PROTOCOL_MSG_VOICE_QUALITY_RX_REPORT = 40;
    public static final int DATA_PROTOCOL_MSG_PAYLOAD_TYPE = 41;

    public static final int DATA_PROTOCOL_MSG_LOCATION_V13 = 42;
    public static final int DATA_PROTOCOL_MSG_FLOOR_TAKEN_V13 = 44;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_V13 = 43;
    public static final int DATA_PROTOCOL_MSG_EMERGENCY_STATE_NACK = 45;
    public static final int DATA_PROTOCOL_MSG_PLAY_TONE = 46;
    public static final int DATA_PROTOCOL_MSG_TALKER_NAME = 47;
    public static final int DATA_PROTOCOL_MSG_TALKER_NAME_ACK = 48;

    /**
     * One above the highest data message id, DATA_PROTOCOL_MSG_TALKER_NAME_ACK = 48.
     */
    public static final int DATA_PROTOCOL_MSG_MAX = 49;

    // call types
    public static final int CALL_TYPE_BARGE = 0;
    public static final int CALL_TYPE_ALERT = 1;

    // media types
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_SECURE_AUDIO = 2;
    public static final int MEDIA_TYPE_SECURE_VIDEO = 3;

    /**
     * Success is 0 and every other status is positive; 8 and 9 are unassigned, so STANDBY jumps to
     * 10.
     */
    public static final int REGISTER_STATUS_AUTH_FAIL = 1;
    public static final int REGISTER_STATUS_BUSY = 2;
    public static final int REGISTER_STATUS_CONFIG_UPDATE = 3;
    public static final int REGISTER_STATUS_GOOD = 0;
    public static final int REGISTER_STATUS_INVALID_SOFTWARE = 4;
    public static final int REGISTER_STATUS_UNTRUSTED = 5;
    public static final int REGISTER_STATUS_KEY_AGREE_FAILED = 6;
    public static final int REGISTER_STATUS_VP_REQUIRED = 7;
    public static final int REGISTER_STATUS_STANDBY = 10;

    /**
     * Message ids declared this late still fall under PROTOCOL_MSG_MAX, since 52, 51, 20, 54, 49
     * and 50 are all below 63.
     */
    @Deprecated
    public static final int PROTOCOL_MSG_LIST_ROW_BUNDLE_EX = 52;

    public static final int PROTOCOL_MSG_INVITE_EX = 51;

    public static final int PROTOCOL_MSG_LIST_ROW_ACK = 20;

    // service types
    public static final int SERVICE_TYPE_LOCATION = 0;
    public static final int SERVICE_TYPE_DUTY_MODE = 1;
    public static final int SERVICE_TYPE_DND = 2;
    @Deprecated
    public static final int SERVICE_TYPE_SILENT = 3;

    // service state
    public static final int LOCATION_SERVICE_STATE_OFF = 0;
    public static final int LOCATION_SERVICE_STATE_ON = 1;

    public static final int DUTY_MODE_SERVICE_STATE_OFF = 0;
    public static final int DUTY_MODE_SERVICE_STATE_ON = 1;

    public static final int DND_SERVICE_STATE_OFF = 0;
    public static final int DND_SERVICE_STATE_ON = 1;

    @Deprecated
    public static final int SILENT_SERVICE_STATE_OFF = 0;
    @Deprecated
    public static final int SILENT_SERVICE_STATE_ON = 1;

    // sub-protocol ids
    public static final int SUB_PROTOCOL_LIST_SYNCER = 0;
    public static final int SUB_PROTOCOL_VOICE_PRIVACY = 1;
    public static final int SUB_PROTOCOL_LIST_MANAGER = 2;
    public static final int SUB_PROTOCOL_LOCATION_MANAGER = 3;
    public static final int SUB_PROTOCOL_MESSAGE_MANAGER = 4;
    public static final int SUB_PROTOCOL_CONFIG_UPDATER = 5;
    // the following is just a sentinel
    public static final int SUB_PROTOCOL_MAX = 6;

    /**
     * Version numbers per sub-protocol: the list manager has three (2, 3 and 4), and each other
     * sub-protocol has one.
     */
    public static final int SUB_PROTOCOL_VERSION_LIST_SYNCER_V5 = 5;

    public static final int SUB_PROTOCOL_VERSION_VOICE_PRIVACY_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V3 = 3;
    public static final int SUB_PROTOCOL_VERSION_LIST_MANAGER_V4 = 4;
    public static final int SUB_PROTOCOL_VERSION_LOCATION_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_MESSAGE_MANAGER_V2 = 2;
    public static final int SUB_PROTOCOL_VERSION_CONFIG_UPDATER_V1 = 1;

    // redundancy types
    public static final int REDUNDANCY_TYPE_WARM_STANDBY = 0;
    public static final int REDUNDANCY_TYPE_FULL = 1;

    /**
     * Same value as OLD_CALLID_INVALID (0xffff) but a separate constant, so changing one leaves
     * the other unchanged.
     */
    public static final int UID_SESSION_RESET_VALUE = 0xffff;

    /**
     * 0 means nothing is selected, and 1 to 4 name the kind of target selected.
     */
    public static final int SELECTED_TX_CALL_TYPE_NONE = 0;
    public static final int SELECTED_TX_CALL_TYPE_GROUP = 1;
    public static final int SELECTED_TX_CALL_TYPE_USER = 2;
    public static final int SELECTED_TX_CALL_TYPE_INVITE = 3;
    public static final int SELECTED_TX_CALL_TYPE_CALL = 4;

    public static final int PROTOCOL_MSG_KEY_AGREEMENT = 54;
    public static final int PROTOCOL_MSG_IDLE_UPDATE = 49;
    public static final int PROTOCOL_MSG_IDLE_UPDATE_ACK = 50;
    /**
     * List types 0 to 2 are consecutive, and LIST_TYPE_GROUP_LIST_BASE takes the next value, 3.
     */
    public static final int LIST_TYPE_CONTACT = 0;
    public static final int LIST_TYPE_GROUP = 1;
    public static final int LIST_TYPE_ADHOC_GROUP = 2;

    public static final int LIST_TYPE_GROUP_LIST_BASE = 3;

    // features
    public static final int FEATURE_MESSAGING = 0;
    public static final int FEATURE_LOCATION = 1;
    public static final int FEATURE_EXTERNAL_PTT = 2;

    public static final int MAX_TONE_COMMANDS = 5;
}
