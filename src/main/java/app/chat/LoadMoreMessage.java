/*
 * Immutable description of a load-more request for a thread. It holds the thread id, the thread
 * size at the start of loading, a database position for the last message, and the itemsAfter flag.
 * equals and hashCode cover all four fields.
 */
package app.chat;

import app.ptt.util.LogUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LoadMoreMessage {
    public final long threadId;

    public final int initialThreadSize;

    public final int lastMessPosInDb;

    public final boolean itemsAfter;

    public LoadMoreMessage(long threadId, int initialThreadSize, int lastMessPosInDb, boolean itemsAfter) {
        this.threadId = threadId;
        this.initialThreadSize = initialThreadSize;
        this.lastMessPosInDb = lastMessPosInDb;
        this.itemsAfter = itemsAfter;
    }

    public final long getThreadId() {
        return this.threadId;
    }

    public final int getInitialThreadSize() {
        return this.initialThreadSize;
    }

    public final int getLastMessPosInDb() {
        return this.lastMessPosInDb;
    }

    public final boolean getItemsAfter() {
        return this.itemsAfter;
    }

    @Override
    public boolean equals(@Nullable Object object) {
        if (this != object) {
            if (object instanceof LoadMoreMessage) {
                object = (LoadMoreMessage)object;
                // The long id is compared through a three-way ternary that must yield 0, and the
                // other three fields must match exactly.
                if ((this.threadId > ((LoadMoreMessage)object).threadId ? 1 : (this.threadId == ((LoadMoreMessage)object).threadId ? 0 : -1)) == 0 && this.initialThreadSize == ((LoadMoreMessage)object).initialThreadSize && this.lastMessPosInDb == ((LoadMoreMessage)object).lastMessPosInDb && this.itemsAfter == ((LoadMoreMessage)object).itemsAfter) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: threadId 2, initialThreadSize 10, lastMessPosInDb 3 and itemsAfter true give
        // ((2*31+10)*31+3)*31+1 = 69,286.
        int result = ((Long.hashCode(this.threadId) * 31 + this.initialThreadSize) * 31 + this.lastMessPosInDb) * 31;
        return result + (this.itemsAfter ? 1 : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // The printed label is LoadMoreMess rather than the class name, so log searches must use
        // that prefix.
        StringBuilder stringBuilder = LogUtil.startBuilder("LoadMoreMess(threadId=");
        stringBuilder.append(this.threadId);
        stringBuilder.append(", initialThreadSize=");
        stringBuilder.append(this.initialThreadSize);
        stringBuilder.append(", lastMessPosInDb=");
        stringBuilder.append(this.lastMessPosInDb);
        stringBuilder.append(", itemsAfter=");
        stringBuilder.append(this.itemsAfter);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
