/*
 * Describes integer-valued feature keys: their numbers, their names (read from FEATURE_KEYS by
 * index), and each value's permitted range and fallback. getValidValue turns a raw value into a
 * usable one by checking it against the key's bounds and substituting the key's default when it
 * falls outside them.
 */
package com.milalia.eptt.core.common;

public final class FeatureKeyInt
{
	public static final int FK_DEFAULT_VIEW					= 0;
	public static final int FK_LOC_TRACKING_SAMPLE_PERIOD					= 1;
	public static final int FK_LOC_TRACKING_REPORT_PERIOD					= 2;
	public static final int FK_MESSAGE_PURGE_TIME					= 4;
	public static final int FK_CLIENT_DEBUG_FILTER 					= 5;
	public static final int FK_CLIENT_SIDE_RECORDING 					= 6;
	
	/**
	 * These are the values FK_DEFAULT_VIEW can take, numbered 0 to 6. FK_DEFAULT_VIEW_SIZE is not
	 * a view; it is the exclusive upper bound that getValidValue checks against.
	 */
	public final static int FK_DEFAULT_VIEW_CONTACTS 	= 0;	
	public final static int FK_DEFAULT_VIEW_GROUPS 		= 1;	
	public final static int FK_DEFAULT_VIEW_MESSAGES 	= 2;	
	public final static int FK_DEFAULT_VIEW_MAPS 			= 3;	
	public final static int FK_DEFAULT_VIEW_RECENT 		= 4;	
	public final static int FK_DEFAULT_VIEW_CURRENT 	= 5;	
	public final static int FK_DEFAULT_VIEW_CHANNELS	= 6;	
	public final static int FK_DEFAULT_VIEW_SIZE			= 7;

	/**
	 * Equals the FEATURE_KEYS length, which includes the retired slot 3.
	 */
	public static final int NUM_FEATURE_KEYS				= 7;
	


    /**
     * MIN and MAX are inclusive bounds, and DEFAULT is what getValidValue substitutes outside
     * them.
     */
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT = 10;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MIN = 5;
    public static final int FK_LOC_TRACKING_REPORT_PERIOD_MAX = 12;

    /**
     * The sample period's default equals its maximum, so an out-of-range value, low or high,
     * becomes the largest allowed value.
     */
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT = 255;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MIN = 30;
    public static final int FK_LOC_TRACKING_SAMPLE_PERIOD_MAX = 255;
    
    public static final int FK_MESSAGE_PURGE_TIME_DEFAULT	= 0;
    public static final int FK_CLIENT_DEBUG_FILTER_DEFAULT	= 0x1F;
    public static final int FK_CLIENT_SIDE_RECORDING_DEFAULT	= 0;
    
    /**
     * getValidValue returns this for a key inside the table that has no case, such as the retired
     * key 3.
     */
    public static final int FK_INVALID_VALUE					= -1;

    /**
     * Index i names key i. Slot 3 stays "OBSOLETE" so that keys 4 to 6 keep their positions.
     */
    public static final String[] FEATURE_KEYS = {
        "FK_DEFAULT_VIEW",
        "FK_LOC_TRACKING_SAMPLE_PERIOD",
        "FK_LOC_TRACKING_REPORT_PERIOD",
        "OBSOLETE",                         
        "FK_MESSAGE_PURGE_TIME",                         
        "FK_CLIENT_DEBUG_FILTER",                         
        "FK_CLIENT_SIDE_RECORDING",                         
    };    
    
    /**
     * Works like FeatureKey.getName: a key of 7 or more gives "FK_INT_UNKNOWN", and a negative key
     * is not caught, so callers must pass a non-negative one.
     */
    public final static String getName(int featureKeyInt)
    {
    	if (featureKeyInt < FEATURE_KEYS.length)
    		return FEATURE_KEYS[featureKeyInt];
    	
    	return "FK_INT_UNKNOWN";
    }
        
    public final static int getValidValue(int featureKeyInt, int featureKeyValue){
    	// keys past the table pass the value through unchanged
    	int ret_val = featureKeyValue;
        if (featureKeyInt < FEATURE_KEYS.length){
        // Preset so that a key with no case below, such as 3 or any negative key, comes back as
        // FK_INVALID_VALUE.
        ret_val = FeatureKeyInt.FK_INVALID_VALUE;
   	 	switch(featureKeyInt) {
		case FeatureKeyInt.FK_CLIENT_SIDE_RECORDING:
		    // Any non-negative value is kept; a negative one becomes 0.
		    ret_val = (featureKeyValue >= 0 ? featureKeyValue : FK_CLIENT_SIDE_RECORDING_DEFAULT);
		    break;	        
		case FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD:
		    // Example: 4 and 13 both become 10, while 5 and 12 are kept.
		    ret_val = (featureKeyValue < FK_LOC_TRACKING_REPORT_PERIOD_MIN || featureKeyValue > FK_LOC_TRACKING_REPORT_PERIOD_MAX ? FK_LOC_TRACKING_REPORT_PERIOD_DEFAULT : featureKeyValue);
		    break;
		case FeatureKeyInt.FK_MESSAGE_PURGE_TIME:
			// Example: -1 becomes 0, and 0 is kept.
			ret_val = (featureKeyValue >= 0 ? featureKeyValue : FK_MESSAGE_PURGE_TIME_DEFAULT);
			break;
		case FeatureKeyInt.FK_CLIENT_DEBUG_FILTER:
			// Every value passes through, including negative ones.
			ret_val = featureKeyValue;
			break;
			
		case FeatureKeyInt.FK_DEFAULT_VIEW:
			// Example: 7 or -1 becomes 5 (FK_DEFAULT_VIEW_CURRENT), while 0 to 6 are kept.
			ret_val = (featureKeyValue < 0 || featureKeyValue >= FK_DEFAULT_VIEW_SIZE ? FK_DEFAULT_VIEW_CURRENT : featureKeyValue);
			break;

		    case FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD:
		    	// Example: 29 and 256 both become 255, while 30 and 255 are kept.
		    	ret_val = (featureKeyValue < FK_LOC_TRACKING_SAMPLE_PERIOD_MIN || featureKeyValue > FK_LOC_TRACKING_SAMPLE_PERIOD_MAX ? FK_LOC_TRACKING_SAMPLE_PERIOD_DEFAULT : featureKeyValue);
		    	break;

		}
        }
        return ret_val;
    }
        
}
