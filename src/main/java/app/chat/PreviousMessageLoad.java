/*
 * Describes a load of earlier messages in a thread: the thread id, the id of its first message and
 * the position to start loading from.
 */
package app.chat;

public final class PreviousMessageLoad {

    public final long threadId;
    public final long firstThreadMid;
    public final int prevLoadStartPos;

    public PreviousMessageLoad(long threadId, long firstThreadMid, int prevLoadStartPos) {
        this.threadId = threadId;
        this.firstThreadMid = firstThreadMid;
        this.prevLoadStartPos = prevLoadStartPos;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof PreviousMessageLoad)) {
            return false;
        }

        PreviousMessageLoad that = (PreviousMessageLoad) o;

        return threadId == that.threadId && firstThreadMid == that.firstThreadMid && prevLoadStartPos == that.prevLoadStartPos;
    }

    @Override
    public int hashCode() {
        // Uses the 31-multiplier fold of both ids' Long hashes and the start position.
        int result = Long.hashCode(threadId);
        result = 31 * result + Long.hashCode(firstThreadMid);
        result = 31 * result + prevLoadStartPos;
        return result;
    }

    @Override
    public String toString() {
        // The printed name is PrevMessLoad rather than the class name, so log searches must use
        // that text.
        return "PrevMessLoad(" +
                "threadId=" + threadId +
                ", firstThreadMid=" + firstThreadMid +
                ", prevLoadStartPos=" + prevLoadStartPos +
                ")";
    }

}
