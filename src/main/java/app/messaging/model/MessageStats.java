/*
 * Mutable trio of counts: total messages, new messages and unopened messages. Value equality and
 * hashing cover all three fields.
 */
package app.messaging.model;

public final class MessageStats {

    /**
     * These public fields can be changed at any time and feed equals and hashCode. An instance
     * must not be modified while it is a key in a hash map or set, or lookups will miss it.
     */
    public int messCount;
    public int newCount;
    public int unOpenedCount;

    public MessageStats(int messCount, int newCount, int unOpenedCount) {
        this.messCount = messCount;
        this.newCount = newCount;
        this.unOpenedCount = unOpenedCount;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof MessageStats) {
                MessageStats stats = (MessageStats) other;
                if (this.messCount == stats.messCount && this.newCount == stats.newCount && this.unOpenedCount == stats.unOpenedCount) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        int messCount = this.messCount;
        int newCount = this.newCount;
        int unOpenedCount = this.unOpenedCount;
        // For 10 messages, 3 new and 2 unopened, the hash is (10*31+3)*31+2 = 9705.
        return (messCount * 31 + newCount) * 31 + unOpenedCount;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MessageStats(messCount=");
        builder.append(this.messCount);
        builder.append(", newCount=");
        builder.append(this.newCount);
        builder.append(", unOpenedCount=");
        return builder.append(this.unOpenedCount).append(")").toString();
    }
}
