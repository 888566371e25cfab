/*
 * Broadcast receiver that, on each interruption-filter change, reads the current filter from
 * NotificationManager and passes it to every registered listener.
 */
package app.audio.routing;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Reads the value of the DND at runtime whenever the interrupt filter changes.
 */
public class DndReceiver extends BroadcastReceiver {

	/**
	 * Plain list without locking; listeners are called in insertion order.
	 */
	public ArrayList<DndListener> listeners = new ArrayList<>();
	/**
	 * Prepared for registering this receiver for interruption-filter broadcasts.
	 */
	public IntentFilter filter;

	public DndReceiver() {
		this.filter = new IntentFilter();
		filter.addAction(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A null context or intent is ignored.
		if (context == null || intent == null) {
			return;
		}
		
		if (NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED.equals(intent.getAction())) {
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				for (DndListener l : listeners) {
					l.onInterruptionFilterChanged(nm.getCurrentInterruptionFilter());
				}
			}
		}
	}

	public interface DndListener {
		// Note: this API is valid with android API v23+.
		void onInterruptionFilterChanged(int currentInterruptionFilter);
	}
}
