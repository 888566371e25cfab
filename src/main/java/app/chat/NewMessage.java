/*
 * Carries a context id together with the ids of newly arrived messages in that context.
 */
package app.chat;

import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class NewMessage {

    public final long contextId;

    public final long[] newMessageIds;

    public NewMessage(long contextId, long[] newMessageIds) {
        // A null id array is rejected, so hashCode and toString always see an array.
        Intrinsics.checkNotNullParameter(newMessageIds, "newMessageIds");
        this.contextId = contextId;
        this.newMessageIds = newMessageIds;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof NewMessage)) {
            return false;
        }

        NewMessage that = (NewMessage) o;

        if (contextId != that.contextId) {
            return false;
        }

        return Intrinsics.areEqual(newMessageIds, that.newMessageIds);
    }

    @Override
    public int hashCode() {

        // Combines the context id's hash with a content hash of the id array; an empty array
        // contributes 1.
        int result = Long.hashCode(contextId);
        result = 31 * result + Arrays.hashCode(newMessageIds);

        return result;
    }

    @Override
    public String toString() {
        return "NewMessage(" +
                "contextId=" + contextId +
                ", newMessageIds=" + Arrays.toString(newMessageIds) +
                ")";
    }
}
