package app.audio.routing;

import app.core.api.LocationClientOptions.BusyTimeout;

import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceNotification;
import com.milalia.eptt.core.common.CallHistEntry;

/**
 * Timer task which shows a missed call notification when it expires.
 */
public class MissedCallTask extends BusyTimeout {

    /**
     * Object providing access to the service
     */
    public final CoreServiceManager session;

    /**
     * The missed call to notify about
     */
    public final CallHistEntry entry;

    public MissedCallTask(CoreServiceManager session, CallHistEntry entry) {
        this.session = session;
        this.entry   = entry;
    }

    /**
     * Shows the missed call notification, if the service notification is available.
     */
    @Override
    public void expired() {
        // Only the notification may be missing; the service is assumed present when the timer
        // fires.
        ESChatService service = session.service;
        ESChatServiceNotification notification = service.serviceNotification;
        if (notification != null)
            notification.missedCallNotify(entry);
    }
}
