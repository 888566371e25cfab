/*
 * Gives static access to one cached PlatformTunables, built on first use by running OS-version
 * detection and then device matching in the registry. It also answers a few device questions
 * directly: SDK level, camera presence, and an LED identifier picked by the type of the cached
 * tunables.
 */
package com.milalia.eptt.android.common.tunable;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.milalia.eptt.android.common.tunable.platforms.Talkpod;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;

/**
 * Static shortcuts for the current PlatformTunables.
 *
 */
public final class PlatformTunablesHelper {

	private static PlatformTunables currentTunables;

	/**
	 * The first call runs detectOsVersion before createForDevice so any parsed build version is in
	 * place when matching by version.
	 */
	public static PlatformTunables tunables() {
		if (currentTunables == null) {
			PlatformTunablesRegistry.detectOsVersion();
			currentTunables = PlatformTunablesRegistry.createForDevice();
		}
		return currentTunables;
	}

	/**
	 * Passing null makes the next tunables() call detect the device again.
	 */
	public static void setTunables(PlatformTunables t) {
		currentTunables = t;
	}

	public static boolean isOsOlderThanNougat() {
		// True for SDK level 23 and below.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
	}

	public static boolean hasCamera(Context context) {
		CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
		if (cameraManager != null) {
			try {
				// Needs at least one camera id; a CameraAccessException falls through to false.
				return cameraManager.getCameraIdList().length > 0;
			} catch (CameraAccessException e) {
				e.printStackTrace();
			}
		}

		return false;
	}

	public static int getLedIdentifier() {
		// Reads the cached field directly, so before tunables() or setTunables has set it this
		// returns -1; subclasses of either type also match.
		if (currentTunables instanceof Talkpod) {
			return 19790529;
		} else if (currentTunables instanceof Telo390) {
			return 20160322;
		}

		return -1;
	}
}
