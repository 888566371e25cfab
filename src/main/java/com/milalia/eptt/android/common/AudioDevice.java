/*
 * Serializable description of one audio device: its name, which directions it supports, the
 * platform device type for each direction, and its removable, available and in-use flags. toString
 * builds a one-line summary, and typeStr maps an AudioDeviceInfo type constant to a short label,
 * falling back to a fixed label for any unlisted value.
 */
package com.milalia.eptt.android.common;

import android.media.AudioDeviceInfo;

import java.io.Serializable;

public class AudioDevice implements Serializable
{
	/**
	 * Fixed so serialized instances stay readable as long as this value is unchanged.
	 */
	private static final long serialVersionUID = 4961042325610450905L;

	public String name;
	public boolean hasInput;
	public boolean hasOutput;
	/**
	 * Holds AudioDeviceInfo TYPE_ constants; toString reads inputType only when hasInput is set
	 * and outputType only when hasOutput is set.
	 */
	public int inputType;
	public int outputType;
	public boolean isRemoveable;
	public boolean available;
	public boolean inUse;

	public String toString()
	{
		// new StringBuilder(String) throws NullPointerException on null, so name must be set
		// before toString is called.
		StringBuilder sb = new StringBuilder(name);

		// Example: name "Phone", hasOutput true with TYPE_BUILTIN_SPEAKER, hasInput false,
		// available true, the rest false gives "Phone, output=SPEAKER, removeable=false,
		// available=true, inUse=false".
		if (hasOutput)
		{
			sb.append(", output=");
			sb.append(typeStr(outputType));
		}

		if (hasInput)
		{
			sb.append(", input=");
			sb.append(typeStr(inputType));
		}

		sb.append(", removeable=");
		sb.append(isRemoveable);
		sb.append(", available=");
		sb.append(available);
		sb.append(", inUse=");
		sb.append(inUse);

		return sb.toString();
	}


    /**
     * Several constants such as TYPE_FM and TYPE_FM_TUNER get distinct labels, so the label
     * identifies the exact type listed.
     */
    public static String typeStr(int type)
    {
        switch (type)
        {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                return "EARPIECE";

            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "SPEAKER";

            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "HEADSET";

            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return "HEADPHONES";

            case AudioDeviceInfo.TYPE_LINE_ANALOG:
                return "ANALOG";

            case AudioDeviceInfo.TYPE_LINE_DIGITAL:
                return "DIGITAL";

            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "BT_SCO";

            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                return "BT_A2DP";

            case AudioDeviceInfo.TYPE_HDMI:
                return "HDMI";

            case AudioDeviceInfo.TYPE_HDMI_ARC:
                return "HDMI_ARC";

            case AudioDeviceInfo.TYPE_USB_DEVICE:
                return "USB_DEVICE";

            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "USB_ACCESSORY";

            case AudioDeviceInfo.TYPE_DOCK:
                return "DOCK";

            case AudioDeviceInfo.TYPE_FM:
                return "FM";

            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                return "MIC";

            case AudioDeviceInfo.TYPE_FM_TUNER:
                return "FM_TUNER";

            case AudioDeviceInfo.TYPE_TV_TUNER:
                return "TV_TUNER";

            case AudioDeviceInfo.TYPE_TELEPHONY:
                return "TELEPHONY";

            case AudioDeviceInfo.TYPE_AUX_LINE:
                return "AUX";

            case AudioDeviceInfo.TYPE_IP:
                return "IP";

            case AudioDeviceInfo.TYPE_BUS:
                return "BUS";

            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "USB_HEADSET";

            case AudioDeviceInfo.TYPE_HEARING_AID:
                return "HEARING_AID";

            // Catches every value not listed above, including negative or future type codes.
            default:
                return "UNKNWOWN";
        }
    }
}
