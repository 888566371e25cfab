/*
 * RxJava error consumer that casts each received item to Throwable and reports it to the BLE
 * manager as a Connect error.
 */
package app.audio.routing;

import com.milalia.eptt.android.service.ESChatBleManager;
import com.milalia.eptt.android.service.ESChatBleManagerError;

public final class BleConnectErrorHandler implements io.reactivex.functions.Consumer {
	public final ESChatBleManager bleManager;

	public BleConnectErrorHandler(final ESChatBleManager bleManager) {
		this.bleManager = bleManager;
	}

	@Override
	public final void accept(Object t) {
		bleManager.reportError((Throwable) t, ESChatBleManagerError.Type.Connect);
	}

}
