/*
 * Plain holder of device and client details in public mutable fields; every field starts null,
 * zero or false except maxCalls, which defaults to 4.
 */
package com.milalia.eptt.core.common;

public final class PlatformInfo {
  public int      platformId          = 0;
  public int      softwareVersion     = 0;
  public String   brand               = null;
  public String   make                = null;
  public String   model               = null;
  public String   os                  = null;
  public String   osVer               = null;
  public boolean  locationOsDriven    = false;
  public String   clientId            = null;
  public int      maxCalls            = 4;
}
