/*
 * Names on/off feature keys by number: each constant's value is an index into FEATURE_KEYS, and
 * getName reads the name at that index. Retired numbers keep an "OBSOLETE" placeholder so that
 * every later name stays at its key's value.
 */
package com.milalia.eptt.core.common;

public final class FeatureKey
{
    public static final int FK_REPORT_LOCATION             = 0;

    public static final int FK_SHOW_MAP						= 1;   
	public static final int FK_ALLOW_USER_DEACTIVATE       = 2;
	public static final int FK_ALLOW_LM_CONTACTS			= 3;   
	public static final int FK_ALLOW_LM_GROUPS				= 4;   
	

	public static final int FK_MESSAGING              		= 7;

	public static final int FK_ALLOW_LOCATION_DISABLE		= 9;   
	public static final int FK_FORCE_DUTY_MODE				= 10;
	
	public static final int FK_SHOW_CONTACTS				= 11;
	public static final int FK_SHOW_GROUPS					= 12;
	public static final int FK_SHOW_RECENT					= 13;
	public static final int FK_SHOW_SETTINGS				= 14;	
	
	public static final int FK_ALLOW_REFRESH				= 17;
	public static final int FK_ALLOW_DND					= 18;
	public static final int FK_LOC_TRACKING_ENABLED			= 19;
	public static final int FK_SEND_DEBUG_LOG				= 21;		
	public static final int FK_ALLOW_CALL_BLOCK				= 22;
	public static final int FK_SHOW_CHANNELS				= 23;
    
    /**
     * Equals the FEATURE_KEYS length of 24 entries (indexes 0–23), which is one above the highest
     * key.
     */
    public static final int NUM_FEATURE_KEYS				= 24; 
    
    /**
     * Position i must hold the name of the key whose value is i. Placeholders fill 5, 6, 8, 15, 16
     * and 20, and removing one would shift every later name onto the wrong key.
     */
    public static final String[] FEATURE_KEYS = {
    	"FK_REPORT_LOCATION",
    	"FK_SHOW_MAP",
    	"FK_ALLOW_USER_DEACTIVATE",
    	"FK_ALLOW_LM_CONTACTS",
    	"FK_ALLOW_LM_GROUPS",
    	"OBSOLETE",
    	"OBSOLETE",
    	"FK_MESSAGING",                         
    	"OBSOLETE",                         
    	"FK_ALLOW_LOCATION_DISABLE",	
    	"FK_FORCE_DUTY_MODE",
    	"FK_SHOW_CONTACTS",
    	"FK_SHOW_GROUPS",
    	"FK_SHOW_RECENT",
    	"FK_SHOW_SETTINGS",
    	"OBSOLETE",
    	"OBSOLETE",
    	"FK_ALLOW_REFRESH",
    	"FK_ALLOW_DND",
		"FK_LOC_TRACKING_ENABLED",
    	"OBSOLETE",
        "FK_SEND_DEBUG_LOG",
        "FK_ALLOW_CALL_BLOCK",
        "FK_SHOW_CHANNELS",
	};
    
    /**
     * Only the upper bound is checked. A key of 24 or more gives "FK_UNKNOWN", and a retired
     * number such as 5 gives "OBSOLETE". Callers must pass a non-negative key, because a negative
     * one throws ArrayIndexOutOfBoundsException.
     */
    public final static String getName(int featureKey)
    {
    	if (featureKey < FEATURE_KEYS.length)
    		return FEATURE_KEYS[featureKey];
    	
    	return "FK_UNKNOWN";
    }
}
