/*
 * Event naming a MessagingDestination together with a fragmentPopped flag. Equality, hashing and
 * the text form cover both fields.
 */
package app.messaging.model;

import com.milalia.eptt.android.util.messaging.MessagingDestination;

import kotlin.jvm.internal.Intrinsics;

public final class MessagingBackingOutEvent extends Object {

    public final MessagingDestination destination;
    /**
     * Unlike destination, this field is mutable. Flipping it after creation changes equals and
     * hashCode for the same instance.
     */
    public boolean fragmentPopped;

    public MessagingBackingOutEvent(MessagingDestination destination, boolean fragmentPopped) {
        Intrinsics.checkNotNullParameter(destination, "destination");
        this.destination = destination;
        this.fragmentPopped = fragmentPopped;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof MessagingBackingOutEvent) {
                MessagingBackingOutEvent event = (MessagingBackingOutEvent) other;
                // Both fields must match. destination goes through Intrinsics.areEqual, which
                // calls its equals.
                if (Intrinsics.areEqual(this.destination, event.destination) && this.fragmentPopped == event.fragmentPopped) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        MessagingDestination destination = this.destination;
        // The hash is destination's hash times 31, plus 1 when popped. The same destination popped
        // and not popped therefore hashes 1 apart.
        int result = (destination != null ? destination.hashCode() : 0) * 31;
        return result + (this.fragmentPopped ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MessagingBackingOutEvent(destination=");
        builder.append(this.destination);
        builder.append(", fragmentPopped=");
        return builder.append(this.fragmentPopped).append(")").toString();
    }
}
