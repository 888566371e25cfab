/*
 * Generic immutable value pairing a MessagingDestination with an arbitrary data payload. Both
 * fields are used for comparison and hashing.
 */
package app.messaging.model;

import com.milalia.eptt.android.util.messaging.MessagingDestination;

import kotlin.jvm.internal.Intrinsics;

/**
 * Data carrier for a messaging destination
 */
public final class MessagingEvent<T> extends Object {
    public final MessagingDestination destination;
    public final T data;

    public MessagingEvent(MessagingDestination destinations, T data) {
        // The destination must be non-null, otherwise a NullPointerException is thrown; data may
        // be null.
        Intrinsics.checkNotNullParameter(destinations, "destinations");
        this.destination = destinations;
        this.data = data;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof MessagingEvent) {
                MessagingEvent event = (MessagingEvent) other;
                // The raw-type cast means payloads of any type are compared through their equals.
                // Intrinsics.areEqual makes a null payload equal only to another null payload.
                if (Intrinsics.areEqual(this.destination, event.destination) && Intrinsics.areEqual(this.data, event.data)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        MessagingDestination destination = this.destination;
        int result = (destination != null ? destination.hashCode() : 0) * 31;
        T data = this.data;
        // A null payload adds 0, so an event with no data hashes to the destination's hash times
        // 31.
        return result + (data != null ? data.hashCode() : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MessagingEvent(destinations=");
        builder.append(this.destination);
        builder.append(", data=");
        builder.append(this.data);
        builder.append(")");
        return builder.toString();
    }
}
