/*
 * Immutable delivery report that pairs a context id and a message id with three counters: total,
 * received and opened. equals, hashCode and toString are based on all five fields.
 */
package app.chat;

import app.ptt.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MessageDelivery {
    public final long contextId;

    public final long mid;

    public final int total;

    public final int received;

    public final int opened;


    /**
     * The first parameter is named threadId but is stored as contextId, so the value passed here
     * comes back from getContextId.
     */
    public MessageDelivery(long threadId, long mid, int total, int received, int opened) {
        this.contextId = threadId;
        this.mid = mid;
        this.total = total;
        this.received = received;
        this.opened = opened;
    }

    public final long getContextId() {
        return this.contextId;
    }

    public final long getMid() {
        return this.mid;
    }

    public final int getTotal() {
        return this.total;
    }

    public final int getReceived() {
        return this.received;
    }

    public final int getOpened() {
        return this.opened;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof MessageDelivery) {
                object = (MessageDelivery)object;
                // Both long ids go through three-way ternaries that must give 0, and then all
                // three counters must match. A report with a higher opened count is therefore a
                // different value.
                if ((this.contextId > ((MessageDelivery)object).contextId ? 1 : (this.contextId == ((MessageDelivery)object).contextId ? 0 : -1)) == 0 && (this.mid > ((MessageDelivery)object).mid ? 1 : (this.mid == ((MessageDelivery)object).mid ? 0 : -1)) == 0 && this.total == ((MessageDelivery)object).total && this.received == ((MessageDelivery)object).received && this.opened == ((MessageDelivery)object).opened) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: contextId 1, mid 2, total 3, received 2 and opened 1 give
        // (((1*31+2)*31+3)*31+2)*31+1 = 986,049.
        return (((Long.hashCode(this.contextId) * 31 + Long.hashCode(this.mid)) * 31 + this.total) * 31 + this.received) * 31 + this.opened;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder stringBuilder = LogUtil.startBuilder("MessageDelivery(contextId=");
        stringBuilder.append(this.contextId);
        stringBuilder.append(", mid=");
        stringBuilder.append(this.mid);
        stringBuilder.append(", total=");
        stringBuilder.append(this.total);
        stringBuilder.append(", received=");
        stringBuilder.append(this.received);
        stringBuilder.append(", opened=");
        stringBuilder.append(this.opened);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
