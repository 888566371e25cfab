/*
 * Holds the outcome of sending a message: context id, temporary id, message id and result code,
 * with equality over all four.
 */
package app.chat;

public final class MessageSent {

    public final long contextId;
    public final long tmpId;
    public final long mid;
    public final int result;

    public MessageSent(long contextId, long tmpId, long mid, int result) {
        this.contextId = contextId;
        this.tmpId = tmpId;
        this.mid = mid;
        this.result = result;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof MessageSent)) {
            return false;
        }

        MessageSent that = (MessageSent) o;

        return contextId == that.contextId && tmpId == that.tmpId && mid == that.mid && result == that.result;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier fold of the four fields. Long.hashCode XORs the high and
        // low halves of each long, so the upper 32 bits of an id still affect the hash.
        int result1 = Long.hashCode(contextId);
        result1 = 31 * result1 + Long.hashCode(tmpId);
        result1 = 31 * result1 + Long.hashCode(mid);
        result1 = 31 * result1 + result;
        return result1;
    }

    @Override
    public String toString() {
        return "MessageSent(" +
                "contextId=" + contextId +
                ", tmpId=" + tmpId +
                ", mid=" + mid +
                ", result=" + result +
                ")";
    }

}
