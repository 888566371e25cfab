/*
 * Gson type token that keeps the ArrayList<AudioDevice> element type for JSON deserialization.
 */
package app.audio.routing;

import com.google.gson.reflect.TypeToken;
import com.milalia.eptt.android.common.AudioDevice;

import java.util.ArrayList;

public class AudioDeviceListToken extends TypeToken<ArrayList<AudioDevice>> {

}
