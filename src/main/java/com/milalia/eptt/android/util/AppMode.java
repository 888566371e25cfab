/*
 * Two app modes; @Keep preserves this enum through code shrinking.
 */
package com.milalia.eptt.android.util;

import androidx.annotation.Keep;

@Keep
public enum AppMode {
	CLASSIC,

	CHANNEL;
}
