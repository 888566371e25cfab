/*
 * Defines presence codes 0 through 8 and converts between codes and names. PRESENCE_MAX is one
 * past the last code, 9, and counts the states rather than naming one.
 */
package com.milalia.eptt.core.common;

public final class Presence {
  /**
   * Each code is the previous one plus one, so reordering these lines changes every later code,
   * including PRESENCE_MAX.
   */
  public static final int UNAVAILABLE             = 0;
  public static final int AVAILABLE               = UNAVAILABLE + 1;
  public static final int IN_CALL                 = AVAILABLE + 1;
  public static final int DND                     = IN_CALL + 1;
  public static final int NOT_RESPONDING          = DND + 1;
  public static final int SILENT                  = NOT_RESPONDING + 1;
  public static final int URGENT_COMM_ONLY        = SILENT + 1;
  public static final int CIRCUIT_CALL            = URGENT_COMM_ONLY + 1;
  public static final int SIGNED_OUT              = CIRCUIT_CALL + 1;
  public static final int PRESENCE_MAX            = SIGNED_OUT + 1;

  /**
   * Case-sensitive lookup that maps each defined name to its code; unrecognised names return -1,
   * and null throws.
   */
  public static int parseString(String s) {
    switch (s) {
      case "SILENT":
        return SILENT;
      case "IN_CALL":
        return IN_CALL;
      case "CIRCUIT_CALL":
        return CIRCUIT_CALL;
      case "URGENT_COMM_ONLY":
        return URGENT_COMM_ONLY;
      case "SIGNED_OUT":
        return SIGNED_OUT;
      case "DND":
        return DND;
      case "NOT_RESPONDING":
        return NOT_RESPONDING;
      case "UNAVAILABLE":
        return UNAVAILABLE;
      case "AVAILABLE":
        return AVAILABLE;
    }
    return -1;
  }

  /**
   * Any value without a case, including PRESENCE_MAX and -1, returns "UNKNOWN".
   */
  public static String getName(int aPresenceState) {
    switch (aPresenceState) {
      case NOT_RESPONDING:
        return "NOT_RESPONDING";
      case IN_CALL:
        return "IN_CALL";
      case CIRCUIT_CALL:
        return "CIRCUIT_CALL";
      case SILENT:
        return "SILENT";
      case URGENT_COMM_ONLY:
        return "URGENT_COMM_ONLY";
      case UNAVAILABLE:
        return "UNAVAILABLE";
      case AVAILABLE:
        return "AVAILABLE";
      case DND:
        return "DND";
      case SIGNED_OUT:
        return "SIGNED_OUT";
      default:
        return "UNKNOWN";
    }
  }
}
