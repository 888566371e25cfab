/*
 * Gives numeric failure codes a symbolic name and converts in both directions: getName maps a code
 * to its constant's identifier, and parseString maps that identifier back to the code. The codes
 * are not contiguous, so neither direction can index an array, and both methods list every
 * constant by hand. A code added to one method but not the other breaks the round trip for that
 * code.
 */
package com.milalia.eptt.core.common;

public final class ErrorCode
{
	/**
	 * Codes start at 0, so 0 is a real failure code here, not a "no error" value.
	 */
	public static final int AUTH_FAILURE = 0;
	public static final int SERVER_BUSY = 1;
	public static final int SOFTWARE_INVALID = 2;
	public static final int NETWORK_TIMEOUT = 3;
	public static final int NETWORK_FAILURE = 4;
	public static final int FILESYSTEM_FULL = 5;

	/**
	 * Values 6 and 7 are not assigned; getName reports them as UNKNOWN, and no name parses to
	 * them.
	 */
	public static final int CONFIG_UPDATE_FAILURE_BUSY = 8;
	public static final int CONFIG_UPDATE_FAILURE_TIMEOUT = 9;
	public static final int CONFIG_UPDATE_FAILURE_NO_DATA = 10;
	public static final int STARTUP_FAILURE = 11;
	public static final int UPDATE_SERVICE_STATE_FAILURE = 12;
	public static final int UPDATE_PRESENCE_FAILURE =  13;
	public static final int GET_GROUP_MEMBER_PRESENCE_FAILURE = 14;
	public static final int ORIGINATE_ADHOC_CALL_FAILURE = 15;
	public static final int ORIGINATE_GROUP_CALL_FAILURE = 16;
	public static final int LIST_MANAGEMENT_FAILURE = 17;
	public static final int FATAL_ERROR = 18;
		
	public static final int NETWORK_OFFLINE = 19;
	public static final int UNTRUSTED = 20;

	public static final int KEY_AGREE_FAILED = 21;
	public static final int VP_REQUIRED = 22;
	/**
	 * Values 24 and 25 are not assigned.
	 */
	public static final int SECURITY_ERROR = 23;
	
	public static final int SERVER_AUTH_FAILURE = 26;

	/**
	 * Value 27 is not assigned.
	 */
	public static final int ANSWER_CALL_FAILURE = 28;
	public static final int SET_ENTRY_DND_FAILURE = 29;

	/**
	 * Value 30 is skipped before this one, and 32 is skipped after it.
	 */
	public static final int SERVER_UNTRUSTED = 31;
	public static final int OPERATION_NOT_ALLOWED = 33;
	public static final int LOCATION_MANAGEMENT_FAILURE = 34;
	public static final int MAX_CALL_LIMIT = 35;
	public static final int CALL_INVALID = 36;
	public static final int LIST_SYNC_FAILURE = 37;

	public static final int CONFIG_UPDATE_FAILURE_INTERNAL = 38;
	public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND = 39;
	public static final int CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED = 40;
	public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED = 41;
	public static final int CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH = 42;
	public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED = 43;
	public static final int CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID = 44;
	public static final int CONFIG_UPDATE_FAILURE_USER_NOT_FOUND =45;
	public static final int CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING = 46;

	public static final int PROCESSING_DELAY_EXCEEDED = 47;
	public static final int SERVER_TOO_OLD = 48;
	public static final int FEATURE_NOT_SUPPORTED = 49;
	public static final int CONFIG_UPDATE_FAILURE_SECURITY_ERROR = 50;
	public static final int CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR = 51;
	public static final int CONFIG_UPDATE_FAILURE_GENERAL = 52;
	public static final int SERVER_CERTIFICATE_NAME_MISMATCH = 53;
	public static final int SERVER_CERTIFICATE_EXPIRED = 54;
	public static final int SERVER_CERTIFICATE_BAD = 55;
	public static final int VP_INTERNAL_ERROR = 56;
	public static final int CONFIG_UPDATE_FAILURE_CODE_EXPIRED = 57;
	public static final int EMAIL_SUPPORT_FAILURE = 58;
	public static final int INVALID_PARAMETER = 59;
	/**
	 * One above the highest assigned code. It has no case in either method, so getName(60) gives
	 * "UNKNOWN" and parseString("ERROR_CODE_MAX") gives -1.
	 */
	public static final int ERROR_CODE_MAX = 60;

	/**
	 * Returns the constant's own identifier for each assigned code, and "UNKNOWN" for gaps,
	 * negatives and anything at or above ERROR_CODE_MAX. Example: 26 gives "SERVER_AUTH_FAILURE",
	 * and 25 gives "UNKNOWN".
	 */
	public static String getName(int errorCode) {
		switch(errorCode) {
		case AUTH_FAILURE:
			return "AUTH_FAILURE";
		case SERVER_BUSY:
			return "SERVER_BUSY";
		case SOFTWARE_INVALID:
			return "SOFTWARE_INVALID";
		case NETWORK_TIMEOUT:
			return "NETWORK_TIMEOUT";
		case NETWORK_FAILURE:
			return "NETWORK_FAILURE";
		case FILESYSTEM_FULL:
			return "FILESYSTEM_FULL";
		case CONFIG_UPDATE_FAILURE_BUSY:
			return "CONFIG_UPDATE_FAILURE_BUSY";
		case CONFIG_UPDATE_FAILURE_TIMEOUT:
			return "CONFIG_UPDATE_FAILURE_TIMEOUT";
		case CONFIG_UPDATE_FAILURE_NO_DATA:
			return "CONFIG_UPDATE_FAILURE_NO_DATA";
		case STARTUP_FAILURE:
			return "STARTUP_FAILURE";
		case UPDATE_SERVICE_STATE_FAILURE:
			return "UPDATE_SERVICE_STATE_FAILURE";
		case UPDATE_PRESENCE_FAILURE:
			return "UPDATE_PRESENCE_FAILURE";
		case GET_GROUP_MEMBER_PRESENCE_FAILURE:
			return "GET_GROUP_MEMBER_PRESENCE_FAILURE";
		case ORIGINATE_ADHOC_CALL_FAILURE:
			return "ORIGINATE_ADHOC_CALL_FAILURE";
		case ORIGINATE_GROUP_CALL_FAILURE:
			return "ORIGINATE_GROUP_CALL_FAILURE";
		case LIST_MANAGEMENT_FAILURE:
			return "LIST_MANAGEMENT_FAILURE";
		case FATAL_ERROR:
			return "FATAL_ERROR";
		case NETWORK_OFFLINE:
			return "NETWORK_OFFLINE";
		case UNTRUSTED:
			return "UNTRUSTED";
		case KEY_AGREE_FAILED:
			return "KEY_AGREE_FAILED";
		case VP_REQUIRED:
			return "VP_REQUIRED";
		case SECURITY_ERROR:
			return "SECURITY_ERROR";
		case SERVER_AUTH_FAILURE:
			return "SERVER_AUTH_FAILURE";
		case ANSWER_CALL_FAILURE:
			return "ANSWER_CALL_FAILURE";
		case SET_ENTRY_DND_FAILURE:
			return "SET_ENTRY_DND_FAILURE";
		case SERVER_UNTRUSTED:
			return "SERVER_UNTRUSTED";
		case OPERATION_NOT_ALLOWED:
			return "OPERATION_NOT_ALLOWED";
		case LOCATION_MANAGEMENT_FAILURE:
			return "LOCATION_MANAGEMENT_FAILURE";
		case MAX_CALL_LIMIT:
			return "MAX_CALL_LIMIT";
		case CALL_INVALID:
			return "CALL_INVALID";
		case LIST_SYNC_FAILURE:
			return "LIST_SYNC_FAILURE";
		case CONFIG_UPDATE_FAILURE_INTERNAL:
			return "CONFIG_UPDATE_FAILURE_INTERNAL";
		case CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
			return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND";
		case CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
			return "CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED";
		case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
			return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED";
		case CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
			return "CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH";
		case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
			return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED";
		case CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
			return "CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID";
		case CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
			return "CONFIG_UPDATE_FAILURE_USER_NOT_FOUND";
		case CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
			return "CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING";
		case PROCESSING_DELAY_EXCEEDED:
			return "PROCESSING_DELAY_EXCEEDED";
		case SERVER_TOO_OLD:
			return "SERVER_TOO_OLD";
		case FEATURE_NOT_SUPPORTED:
			return "FEATURE_NOT_SUPPORTED";
		case CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
			return "CONFIG_UPDATE_FAILURE_SECURITY_ERROR";
		case CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
			return "CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR";
		case CONFIG_UPDATE_FAILURE_GENERAL:
			return "CONFIG_UPDATE_FAILURE_GENERAL";
		case SERVER_CERTIFICATE_NAME_MISMATCH:
			return "SERVER_CERTIFICATE_NAME_MISMATCH";
		case SERVER_CERTIFICATE_EXPIRED:
			return "SERVER_CERTIFICATE_EXPIRED";
		case SERVER_CERTIFICATE_BAD:
			return "SERVER_CERTIFICATE_BAD";
		case VP_INTERNAL_ERROR:
			return "VP_INTERNAL_ERROR";
		case CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
			return "CONFIG_UPDATE_FAILURE_CODE_EXPIRED";
		case EMAIL_SUPPORT_FAILURE:
			return "EMAIL_SUPPORT_FAILURE";
		case INVALID_PARAMETER:
			return "INVALID_PARAMETER";
		// Reached for any value without a constant. The string "UNKNOWN" does not parse back,
		// because parseString has no branch for it and gives -1.
		default:
			return "UNKNOWN";
		}
	}

	/**
	 * All other members are static, so an instance carries no state.
	 */
	public ErrorCode() {
	}

	/**
	 * Compares s with each name exactly and case-sensitively, and the first equal name sets the
	 * code. Any other string, including "UNKNOWN", a lowercase name or one with surrounding
	 * spaces, leaves -1. A null s throws NullPointerException at the first equals call, because s
	 * is the receiver.
	 */
	public static int parseString(String s) {
		    // -1 means no match and lies outside every assigned code. It is held as a boxed
		    // Integer and unboxed to int on return.
		    Integer code = -1;
		    
		       // Each literal here matches the one getName returns for the same constant, so
		       // parseString(getName(c)) equals c for every assigned c; a misspelling on either
		       // side silently yields -1 or "UNKNOWN".
		       if (s.equals("AUTH_FAILURE")) {
		    	    code = AUTH_FAILURE;
		      }else if (s.equals("SERVER_BUSY")) {
		    		code = SERVER_BUSY;
		      }else if (s.equals("SOFTWARE_INVALID")) {
		    		code = SOFTWARE_INVALID;
		      }else if (s.equals("NETWORK_TIMEOUT")) {
		    		code = NETWORK_TIMEOUT;
		      }else if (s.equals("NETWORK_FAILURE")) {
		    		code = NETWORK_FAILURE;
		      }else if (s.equals("FILESYSTEM_FULL")) {
		    		code = FILESYSTEM_FULL;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_BUSY")) {
		    		code = CONFIG_UPDATE_FAILURE_BUSY;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_TIMEOUT")) {
		    		code = CONFIG_UPDATE_FAILURE_TIMEOUT;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_NO_DATA")) {
		    		code = CONFIG_UPDATE_FAILURE_NO_DATA;
		      }else if (s.equals("STARTUP_FAILURE")) {
		    		code = STARTUP_FAILURE;
		      }else if (s.equals("UPDATE_SERVICE_STATE_FAILURE")) {
		    		code = UPDATE_SERVICE_STATE_FAILURE;
		      }else if (s.equals("UPDATE_PRESENCE_FAILURE")) {
		    		code = UPDATE_PRESENCE_FAILURE;
		      }else if (s.equals("GET_GROUP_MEMBER_PRESENCE_FAILURE")) {
		    		code = GET_GROUP_MEMBER_PRESENCE_FAILURE;
		      }else if (s.equals("ORIGINATE_ADHOC_CALL_FAILURE")) {
		    		code = ORIGINATE_ADHOC_CALL_FAILURE;
		      }else if (s.equals("ORIGINATE_GROUP_CALL_FAILURE")) {
		    		code = ORIGINATE_GROUP_CALL_FAILURE;
		      }else if (s.equals("LIST_MANAGEMENT_FAILURE")) {
		    		code = LIST_MANAGEMENT_FAILURE;
		      }else if (s.equals("FATAL_ERROR")) {
		    		code = FATAL_ERROR;
		      }else if (s.equals("NETWORK_OFFLINE")) {
		    		code = NETWORK_OFFLINE;
		      }else if (s.equals("UNTRUSTED")) {
		    		code = UNTRUSTED;
		      }else if (s.equals("KEY_AGREE_FAILED")) {
		    		code = KEY_AGREE_FAILED;
		      }else if (s.equals("VP_REQUIRED")) {
		    		code = VP_REQUIRED;
		      }else if (s.equals("SECURITY_ERROR")) {
		    		code = SECURITY_ERROR;
		      }else if (s.equals("SERVER_AUTH_FAILURE")) {
		    		code = SERVER_AUTH_FAILURE;
		      }else if (s.equals("ANSWER_CALL_FAILURE")) {
		    		code = ANSWER_CALL_FAILURE;
		      }else if (s.equals("SET_ENTRY_DND_FAILURE")) {
		    		code = SET_ENTRY_DND_FAILURE;
		      }else if (s.equals("SERVER_UNTRUSTED")) {
		    		code = SERVER_UNTRUSTED;
		      }else if (s.equals("OPERATION_NOT_ALLOWED")) {
		    		code = OPERATION_NOT_ALLOWED;
		      }else if (s.equals("LOCATION_MANAGEMENT_FAILURE")) {
		    		code = LOCATION_MANAGEMENT_FAILURE;
		      }else if (s.equals("MAX_CALL_LIMIT")) {
		    		code = MAX_CALL_LIMIT;
		      }else if (s.equals("CALL_INVALID")) {
		    		code = CALL_INVALID;
		      }else if (s.equals("LIST_SYNC_FAILURE")) {
		    		code = LIST_SYNC_FAILURE;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_INTERNAL")) {
		    		code = CONFIG_UPDATE_FAILURE_INTERNAL;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND")) {
		    		code = CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED")) {
		    		code = CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED")) {
		    		code = CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH")) {
		    		code = CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED")) {
		    		code = CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID")) {
		    		code = CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_USER_NOT_FOUND")) {
		    		code = CONFIG_UPDATE_FAILURE_USER_NOT_FOUND;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING")) {
		    		code = CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING;
		      }else if (s.equals("PROCESSING_DELAY_EXCEEDED")) {
		    		code = PROCESSING_DELAY_EXCEEDED;
		      }else if (s.equals("SERVER_TOO_OLD")) {
		    		code = SERVER_TOO_OLD;
		      }else if (s.equals("FEATURE_NOT_SUPPORTED")) {
		    		code = FEATURE_NOT_SUPPORTED;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_SECURITY_ERROR")) {
		    		code = CONFIG_UPDATE_FAILURE_SECURITY_ERROR;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR")) {
		    		code = CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_GENERAL")) {
		    		code = CONFIG_UPDATE_FAILURE_GENERAL;
		      }else if (s.equals("SERVER_CERTIFICATE_NAME_MISMATCH")) {
		    		code = SERVER_CERTIFICATE_NAME_MISMATCH;
		      }else if (s.equals("SERVER_CERTIFICATE_EXPIRED")) {
		    		code = SERVER_CERTIFICATE_EXPIRED;
		      }else if (s.equals("SERVER_CERTIFICATE_BAD")) {
		    		code = SERVER_CERTIFICATE_BAD;
		      }else if (s.equals("VP_INTERNAL_ERROR")) {
		    		code = VP_INTERNAL_ERROR;
		      }else if (s.equals("CONFIG_UPDATE_FAILURE_CODE_EXPIRED")) {
		    		code = CONFIG_UPDATE_FAILURE_CODE_EXPIRED;
		      }else if (s.equals("EMAIL_SUPPORT_FAILURE")) {
		    		code = EMAIL_SUPPORT_FAILURE;
		      }else if (s.equals("INVALID_PARAMETER")) {
		    		code = INVALID_PARAMETER;
		      }
		    
		    // The unboxing cannot hit null, because code starts at -1 and is only ever assigned
		    // int constants.
		    return code;
	}	
}
