package com.milalia.eptt.android.common;

/**
 * Emergency role of this device; NONE means no emergency is active.
 */
public enum EmergencyMode {
  // Not in an emergency state
  NONE,
  INITIATOR,
  RECEIVER,
  AMR,
  AMR_DELIVERED,
}
