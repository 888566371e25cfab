/*
 * Pairs an EventCallbacks owner with a message delivery status as a Runnable. Running it only
 * checks that the owner is non-null and throws NullPointerException otherwise.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.MessageDeliveryStatus;

import java.util.Objects;

public final class DeliveryStatusTask implements Runnable {
    public final EventCallbacks owner;
    public final MessageDeliveryStatus status;

    public DeliveryStatusTask(EventCallbacks eventCallbacks, MessageDeliveryStatus messageDeliveryStatus) {
        this.owner = eventCallbacks;
        this.status = messageDeliveryStatus;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(this.owner);
    }
}
