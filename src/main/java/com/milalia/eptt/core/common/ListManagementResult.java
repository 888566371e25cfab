/*
 * Int result codes 0 through 17 for list-management operations, with getName and parseString
 * converting between a code and its constant's name. Codes that neither method knows map to
 * "UNKNOWN" or -1, so callers can log or parse a result without a separate range check.
 */
package com.milalia.eptt.core.common;

public final class ListManagementResult
{
  public final static int SUCCESS                       = 0;
  public final static int CANCELED                      = 1;
  public final static int FAILURE_USER_AUTHENTICATION   = 2;
  public final static int FAILURE_NOT_ALLOWED           = 3;
  public final static int FAILURE_NAME_UNKNOWN          = 4;
  public final static int FAILURE_SERVER_UNAVAILABLE    = 5;
  public final static int FAILURE_OUT_OF_MEMORY         = 6;
  public final static int FAILURE_CONTACT_LIST_FULL     = 7;
  public final static int FAILURE_GROUP_LIST_FULL       = 8;
  public final static int FAILURE_GROUP_MEMBER_LIST_FULL = 9;
  public final static int FAILURE_GLOBAL_LIST_FULL      = 10;
  public final static int FAILURE_INVALID_GROUP_NAME    = 11;
  public final static int FAILURE_GROUP_DELETE_VIOLATION = 12;
  public final static int FAILURE_NO_RESULTS            = 13;
  public final static int FAILURE_UNKNOWN               = 14;
  public final static int FAILURE_USERNAME_TAKEN        = 15;
  public final static int BULK_CONTACT_NONE_FOUND       = 16;
  public final static int FAILURE_DUPLICATE_NAME        = 17;
  
  /**
   * Maps a code to its constant's name; any value outside 0-17 gives "UNKNOWN".
   */
  public static String getName(int i)
  {
    switch (i)
    {
      case SUCCESS: return "SUCCESS";
      case CANCELED: return "CANCELED";
      case FAILURE_USER_AUTHENTICATION: return "FAILURE_USER_AUTHENTICATION";
      case FAILURE_NOT_ALLOWED: return "FAILURE_NOT_ALLOWED";
      case FAILURE_NAME_UNKNOWN: return "FAILURE_NAME_UNKNOWN";
      case FAILURE_SERVER_UNAVAILABLE: return "FAILURE_SERVER_UNAVAILABLE";
      case FAILURE_OUT_OF_MEMORY: return "FAILURE_OUT_OF_MEMORY";
      case FAILURE_CONTACT_LIST_FULL: return "FAILURE_CONTACT_LIST_FULL";
      case FAILURE_GROUP_LIST_FULL: return "FAILURE_GROUP_LIST_FULL";
      case FAILURE_GROUP_MEMBER_LIST_FULL: return "FAILURE_GROUP_MEMBER_LIST_FULL";
      case FAILURE_GLOBAL_LIST_FULL: return "FAILURE_GLOBAL_LIST_FULL";
      case FAILURE_INVALID_GROUP_NAME: return "FAILURE_INVALID_GROUP_NAME";
      case FAILURE_GROUP_DELETE_VIOLATION: return "FAILURE_GROUP_DELETE_VIOLATION";
      case FAILURE_NO_RESULTS: return "FAILURE_NO_RESULTS";
      case FAILURE_UNKNOWN: return "FAILURE_UNKNOWN";
      case FAILURE_USERNAME_TAKEN: return "FAILURE_USERNAME_TAKEN";
      case BULK_CONTACT_NONE_FOUND: return "BULK_CONTACT_NONE_FOUND";
      case FAILURE_DUPLICATE_NAME: return "FAILURE_DUPLICATE_NAME";
      default: return "UNKNOWN";
    }
  }
  
  /**
   * Inverse of getName, so parseString(getName(7)) is 7. Unknown names, "UNKNOWN" included, give
   * -1, and a null id throws NullPointerException because a String switch dereferences it. The
   * cases return literal numbers rather than the constants, so a new code must be added to the
   * constants, to getName and here together.
   */
  public static final int parseString(String id)
  {
    switch (id) {
      case "SUCCESS": return 0;
      case "CANCELED": return 1;
      case "FAILURE_USER_AUTHENTICATION": return 2;
      case "FAILURE_NOT_ALLOWED": return 3;
      case "FAILURE_NAME_UNKNOWN": return 4;
      case "FAILURE_SERVER_UNAVAILABLE": return 5;
      case "FAILURE_OUT_OF_MEMORY": return 6;
      case "FAILURE_CONTACT_LIST_FULL": return 7;
      case "FAILURE_GROUP_LIST_FULL": return 8;
      case "FAILURE_GROUP_MEMBER_LIST_FULL": return 9;
      case "FAILURE_GLOBAL_LIST_FULL": return 10;
      case "FAILURE_INVALID_GROUP_NAME": return 11;
      case "FAILURE_GROUP_DELETE_VIOLATION": return 12;
      case "FAILURE_NO_RESULTS": return 13;
      case "FAILURE_UNKNOWN": return 14;
      case "FAILURE_USERNAME_TAKEN": return 15;
      case "BULK_CONTACT_NONE_FOUND": return 16;
      case "FAILURE_DUPLICATE_NAME": return 17;
      default: return -1;
    }
  }
}
