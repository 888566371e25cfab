/*
 * Mutable record of the state left by a conversation load. It holds a thread id and size, the next
 * and previous message keys, two start positions, and two flags about further items in either
 * direction. copy builds a fresh instance from eight explicit values, and copy$default lets a
 * caller replace only some of them by passing a bitmask of the fields to keep. equals and hashCode
 * cover all eight fields, so equal results stay interchangeable as keys only until one of them is
 * mutated.
 */
package app.chat;

import app.ptt.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ConvLoadResult {
    public long threadId;

    public int threadSize;

    /**
     * This is the only nullable field. A null here and a key of 0 both add 0 to hashCode, yet
     * equals still treats them as different.
     */
    @Nullable
    public Long nextMessKey;

    public long prevMessKey;

    public int nextLoadStartPos;

    public int nextPrevLoadPos;

    public boolean loadMoreItems;

    public boolean loadPrevItems;

    public ConvLoadResult(long threadId, int threadSize, @Nullable Long nextMessKey, long prevMessKey, int nextLoadStartPos, int nextPrevLoadPos, boolean loadMoreItems, boolean loadPrevItems) {
        this.threadId = threadId;
        this.threadSize = threadSize;
        this.nextMessKey = nextMessKey;
        this.prevMessKey = prevMessKey;
        this.nextLoadStartPos = nextLoadStartPos;
        this.nextPrevLoadPos = nextPrevLoadPos;
        this.loadMoreItems = loadMoreItems;
        this.loadPrevItems = loadPrevItems;
    }

    public final long getThreadId() {
        return threadId;
    }

    public final void setThreadId(long value) {
        threadId = value;
    }

    public final int getThreadSize() {
        return threadSize;
    }

    public final void setThreadSize(int value) {
        threadSize = value;
    }

    @Nullable
    public final Long getNextMessKey() {
        return nextMessKey;
    }

    public final void setNextMessKey(@Nullable Long value) {
        nextMessKey = value;
    }

    public final long getPrevMessKey() {
        return prevMessKey;
    }

    public final void setPrevMessKey(long value) {
        prevMessKey = value;
    }

    public final int getNextLoadStartPos() {
        return nextLoadStartPos;
    }

    public final void setNextLoadStartPos(int value) {
        nextLoadStartPos = value;
    }

    public final int getNextPrevLoadPos() {
        return nextPrevLoadPos;
    }

    public final void setNextPrevLoadPos(int value) {
        nextPrevLoadPos = value;
    }

    public final boolean getLoadMoreItems() {
        return loadMoreItems;
    }

    public final void setLoadMoreItems(boolean value) {
        loadMoreItems = value;
    }

    public final boolean getLoadPrevItems() {
        return loadPrevItems;
    }

    public final void setLoadPrevItems(boolean value) {
        loadPrevItems = value;
    }

    // Each set bit of the mask keeps the instance's own value for that argument
    public static ConvLoadResult copy$default(ConvLoadResult instance, long threadId, int threadSize, Long nextMessKey, long prevMessKey, int nextLoadStartPos, int nextPrevLoadPos, boolean loadMoreItems, boolean loadPrevItems, int mask)
    {
        // Example: mask 0x81 sets bits 0x01 and 0x80, so threadId and loadPrevItems come from
        // instance and the other six fields take the passed arguments. Mask 0 ignores the instance
        // entirely, and mask 0xFF yields a field-for-field duplicate.
        long newThreadId = (mask & 1) != 0 ? instance.threadId : threadId;
        int newThreadSize = (mask & 2) != 0 ? instance.threadSize : threadSize;
        Long newNextMessKey = ((mask & 4) != 0 ? instance.nextMessKey : nextMessKey);
        long newPrevMessKey = (mask & 8) != 0 ? instance.prevMessKey : prevMessKey;
        int newNextLoadStartPos = (mask & 0x10) != 0 ? instance.nextLoadStartPos : nextLoadStartPos;
        int newNextPrevLoadPos = (mask & 0x20) != 0 ? instance.nextPrevLoadPos : nextPrevLoadPos;
        boolean newLoadMoreItems = (mask & 0x40) != 0 ? instance.loadMoreItems : loadMoreItems;
        boolean newLoadPrevItems = (mask & 0x80) != 0 ? instance.loadPrevItems : loadPrevItems;
        // The resolved values go through copy, so the result is a new object even when every bit
        // is set.
        return instance.copy(newThreadId, newThreadSize, newNextMessKey, newPrevMessKey, newNextLoadStartPos, newNextPrevLoadPos, newLoadMoreItems, newLoadPrevItems);
    }

    @NotNull
    public final ConvLoadResult copy(long threadId, int threadSize, Long nextMessKey, long prevMessKey, int nextLoadStartPos, int nextPrevLoadPos, boolean loadMoreItems, boolean loadPrevItems) {
        // Builds a new instance and leaves the receiver unchanged.
        return new ConvLoadResult(threadId,threadSize, nextMessKey, prevMessKey, nextLoadStartPos, nextPrevLoadPos, loadMoreItems, loadPrevItems);
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof ConvLoadResult) {
                object = (ConvLoadResult)object;
                // The longs are compared with three-way ternaries. The boxed nextMessKey goes
                // through Intrinsics.areEqual, which is null-safe and compares by value, so two
                // distinct Long objects holding the same key still match.
                if ((this.threadId > ((ConvLoadResult)object).threadId ? 1 : (this.threadId == ((ConvLoadResult)object).threadId ? 0 : -1)) == 0 && this.threadSize == ((ConvLoadResult)object).threadSize && Intrinsics.areEqual(this.nextMessKey, ((ConvLoadResult)object).nextMessKey) && (this.prevMessKey > ((ConvLoadResult)object).prevMessKey ? 1 : (this.prevMessKey == ((ConvLoadResult)object).prevMessKey ? 0 : -1)) == 0 && this.nextLoadStartPos == ((ConvLoadResult)object).nextLoadStartPos && this.nextPrevLoadPos == ((ConvLoadResult)object).nextPrevLoadPos && this.loadMoreItems == ((ConvLoadResult)object).loadMoreItems && this.loadPrevItems == ((ConvLoadResult)object).loadPrevItems) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Accumulates the fields in declaration order with multiplier 31. A null nextMessKey
        // contributes 0, and each boolean contributes 1 or 0. All arithmetic wraps on int
        // overflow, which is acceptable for a hash.
        int result = (Long.hashCode(this.threadId) * 31 + this.threadSize) * 31;
        Long nextKey = this.nextMessKey;
        result = (result + (nextKey != null ? nextKey.hashCode() : 0)) * 31;
        result = (((Long.hashCode(this.prevMessKey) + result) * 31 + this.nextLoadStartPos) * 31 + this.nextPrevLoadPos) * 31;
        result = (result + (this.loadMoreItems ? 1 : 0)) * 31;
        return result + (this.loadPrevItems ? 1 : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints all eight fields in declaration order. A null nextMessKey appears as the text
        // null.
        StringBuilder stringBuilder = LogUtil.startBuilder("ConvLoadResult(threadId=");
        stringBuilder.append(threadId);
        stringBuilder.append(", threadSize=");
        stringBuilder.append(threadSize);
        stringBuilder.append(", nextMessKey=");
        stringBuilder.append(nextMessKey);
        stringBuilder.append(", prevMessKey=");
        stringBuilder.append(prevMessKey);
        stringBuilder.append(", nextLoadStartPos=");
        stringBuilder.append(nextLoadStartPos);
        stringBuilder.append(", nextPrevLoadPos=");
        stringBuilder.append(nextPrevLoadPos);
        stringBuilder.append(", loadMoreItems=");
        stringBuilder.append(loadMoreItems);
        stringBuilder.append(", loadPrevItems=");
        stringBuilder.append(loadPrevItems);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

}
