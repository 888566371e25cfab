/*
 * Mutable record of unopened messages: the last message ID, how many messages are new, and the ID
 * of the first new one. Value equality covers all three fields.
 */
package app.messaging.model;

public final class UnOpenedMessage {

    /**
     * These public mutable fields feed equals and hashCode. Changing one while the instance is in
     * a hash set or map breaks lookups of that instance.
     */
    public long lastMessageId;
    public int newMessCount;
    public long firstNewMessId;

    public UnOpenedMessage(long lastMessageId, int newMessCount, long firstNewMessId) {
        super();
        this.lastMessageId = lastMessageId;
        this.newMessCount = newMessCount;
        this.firstNewMessId = firstNewMessId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof UnOpenedMessage) {
                UnOpenedMessage message = (UnOpenedMessage) other;
                if (this.lastMessageId == message.lastMessageId && this.newMessCount == message.newMessCount && this.firstNewMessId == message.firstNewMessId) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        // Applies a 31-fold over the three fields. For example, lastMessageId 5, newMessCount 2
        // and firstNewMessId 3 give (5*31+2)*31+3 = 4870, since Long.hashCode(5) is 5.
        int result = (Long.hashCode(this.lastMessageId) * 31 + this.newMessCount) * 31;
        return Long.hashCode(this.firstNewMessId) + result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("UnOpenedMessage(lastMessageId=");
        builder.append(this.lastMessageId);
        builder.append(", newMessCount=");
        builder.append(this.newMessCount);
        builder.append(", firstNewMessId=");
        builder.append(this.firstNewMessId);
        builder.append(")");
        return builder.toString();
    }
}
