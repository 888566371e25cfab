/*
 * Mutable key naming a slice of a conversation thread by thread id, start position and thread
 * size. Equality, hashing and toString are all based on the values of these three fields.
 */
package app.chat;

import app.ptt.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConvLoadParam {
    public long threadId;

    public int startPos;

    public int threadSize;

    public ConvLoadParam(long threadId, int startPos, int threadSize) {
        this.threadId = threadId;
        this.startPos = startPos;
        this.threadSize = threadSize;
    }

    public final long getThreadId() {
        return this.threadId;
    }

    public final void setThreadId(long value) {
        this.threadId = value;
    }

    public final int getStartPos() {
        return this.startPos;
    }

    public final void setStartPos(int value) {
        this.startPos = value;
    }

    public final int getThreadSize() {
        return this.threadSize;
    }

    public final void setThreadSize(int value) {
        this.threadSize = value;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof ConvLoadParam) {
                object = (ConvLoadParam)object;
                // The nested ternary is a three-way comparison of the two long ids, and a result
                // of 0 means they are equal. So this branch matches only when all three fields
                // agree.
                if ((this.threadId > ((ConvLoadParam)object).threadId ? 1 : (this.threadId == ((ConvLoadParam)object).threadId ? 0 : -1)) == 0 && this.startPos == ((ConvLoadParam)object).startPos && this.threadSize == ((ConvLoadParam)object).threadSize) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31. For threadId 1, startPos 0 and threadSize 5 it
        // gives (1*31+0)*31+5 = 966. Every field has a setter, so mutating an instance that is
        // already used as a hash key changes its hash and it can no longer be found.
        return (Long.hashCode(this.threadId) * 31 + this.startPos) * 31 + this.threadSize;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder stringBuilder = LogUtil.startBuilder("ConvLoadParam(threadId=");
        stringBuilder.append(this.threadId);
        stringBuilder.append(", startPos=");
        stringBuilder.append(this.startPos);
        stringBuilder.append(", threadSize=");
        stringBuilder.append(this.threadSize);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
