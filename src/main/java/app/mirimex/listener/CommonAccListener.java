/*
 * Empty subclass of CommonAccManagerListener that CommonAccController registers.
 */
package app.mirimex.listener;

import android.dsp.proxy.CommonAccManagerListener;

public class CommonAccListener extends CommonAccManagerListener {

}
