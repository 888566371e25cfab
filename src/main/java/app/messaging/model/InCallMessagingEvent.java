/*
 * Immutable pairing of a RecordState with an unopened flag. Both fields are used for comparison,
 * hashing and printing.
 */
package app.messaging.model;

import app.base.RecordState;

import kotlin.jvm.internal.Intrinsics;

/**
 * Carrier of incall messaging context tagged by flag
 */
public final class InCallMessagingEvent extends Object {

    public final RecordState contextInfo;
    public final boolean unopened;

    public InCallMessagingEvent(RecordState contextInfo, boolean unopened) {
        // contextInfo must be non-null, otherwise a NullPointerException is thrown; unopened takes
        // any value.
        Intrinsics.checkNotNullParameter(contextInfo, "contextInfo");
        this.contextInfo = contextInfo;
        this.unopened = unopened;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof InCallMessagingEvent) {
                InCallMessagingEvent event = (InCallMessagingEvent) other;
                // Both fields must match, and contextInfo is compared by its own equals rather
                // than by identity.
                if (Intrinsics.areEqual(this.contextInfo, event.contextInfo) && this.unopened == event.unopened) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        RecordState contextInfo = this.contextInfo;
        // The hash is contextInfo's hash times 31, plus 1 when unopened. Two events that differ
        // only in the flag therefore hash exactly 1 apart.
        int result = (contextInfo != null ? contextInfo.hashCode() : 0) * 31;
        return result + (this.unopened ? 1 : 0);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("InCallMessagingEvent(contextInfo=");
        builder.append(this.contextInfo);
        builder.append(", unopened=");
        return builder.append(this.unopened).append(")").toString();
    }

}
