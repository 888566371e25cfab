package app.messaging.model;

import com.milalia.eptt.android.util.messaging.MessagingDestination;

import x0.h.b.g;

/**
 * fragmentPopped is mutable, so the hash changes when it is set.
 */
public final class MessagingBackingOutEvent extends Object {

    public final MessagingDestination destination;
    public boolean fragmentPopped;

    /**
     * The destination must be non-null.
     */
    public MessagingBackingOutEvent(MessagingDestination destination, boolean fragmentPopped) {
        g.d(destination, "destination");
        this.destination = destination;
        this.fragmentPopped = fragmentPopped;
    }

    /**
     * Equal when the destination and fragmentPopped both match.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof MessagingBackingOutEvent) {
                MessagingBackingOutEvent event = (MessagingBackingOutEvent) other;
                if (g.a(this.destination, event.destination) && this.fragmentPopped == event.fragmentPopped) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Changing fragmentPopped while the event is a hash key makes the entry unreachable.
     */
    @Override
    public int hashCode() {
        MessagingDestination destination = this.destination;
        int result = (destination != null ? destination.hashCode() : 0) * 31;
        return result + (this.fragmentPopped ? 1 : 0);
    }

    /**
     * Lists both fields, for logs.
     */
    @Override
    public String toString() {
        StringBuilder builder = b.d.a.a.a_2.r("MessagingBackingOutEvent(destination=");
        builder.append(this.destination);
        builder.append(", fragmentPopped=");
        return b.d.a.a.a_2.o(builder, this.fragmentPopped, ")");
    }
}
