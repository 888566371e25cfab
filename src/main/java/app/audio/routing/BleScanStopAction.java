/*
 * RxJava action that ends a BLE scan: it disposes the manager's scan subscription if present,
 * clears the field, and sets the scan state to Idle.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;

import io.reactivex.functions.Action;

public final class BleScanStopAction implements Action {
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
