package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;

import v0.a.k0.a_2;

/**
 * Stops a BLE scan: disposes the subscription, clears it and returns the state to Idle.
 */
public final class BleScanStopAction implements a_2 {
	public final ESChatBleManager bleManager;

	public BleScanStopAction(final ESChatBleManager bleManager) {
		this.bleManager = bleManager;
	}

	@Override
	public final void run() {
		if (bleManager.scanSubscription != null) bleManager.scanSubscription.dispose();
		bleManager.scanSubscription = null;
		bleManager.setState(ESChatBleManager.ScanState.Idle);
	}

}
