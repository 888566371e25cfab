/*
 * Immutable value describing one conversation thread. It holds the thread size, the unopened
 * count, the last-seen position and message ID, the first message ID in the conversation, and a
 * message. equals, hashCode and toString all cover the same six fields, so threads with equal
 * fields are interchangeable in sets and as map keys.
 */
package app.messaging.model;

import app.chat.ESChatMessageMetaData;

import kotlin.jvm.internal.Intrinsics;

/**
 * Messaging Message Container
 *
 * Carries conversation thread metadata used in ui and data flow.
 */
public final class ConversationThread extends Object {
    public final int threadSize;
    public final int unOpenedCount;
    public final int lastSeenMessPos;
    public final long lastSeenMid;
    public final long firstMessIdInCov;
    public final ESChatMessageMetaData message;

    public ConversationThread(int threadSize,
    int unOpenedCount,
    int lastSeenMessPos,
    long lastSeenMid,
    long firstMessIdInCov,
    ESChatMessageMetaData message) {
        // Only message is checked here; a null message throws a NullPointerException. The counts
        // and IDs are stored unvalidated, so negative values pass through.
        Intrinsics.checkNotNullParameter(message, "message");
        this.threadSize = threadSize;
        this.unOpenedCount = unOpenedCount;
        this.lastSeenMessPos = lastSeenMessPos;
        this.lastSeenMid = lastSeenMid;
        this.firstMessIdInCov = firstMessIdInCov;
        this.message = message;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else {
            if (other instanceof ConversationThread) {
                ConversationThread thread = (ConversationThread) other;
                // All six fields must match. message is compared with Intrinsics.areEqual, which
                // calls its equals and treats two nulls as equal.
                if (this.threadSize == thread.threadSize && this.unOpenedCount == thread.unOpenedCount && this.lastSeenMessPos == thread.lastSeenMessPos && this.lastSeenMid == thread.lastSeenMid && this.firstMessIdInCov == thread.firstMessIdInCov && Intrinsics.areEqual(this.message, thread.message)) {
                    return true;
                }
            }

            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the int fields in declaration order with multiplier 31. For example, threadSize 2,
        // unOpenedCount 1 and lastSeenMessPos 0 give ((2*31+1)*31+0)*31 = 60543 before the long
        // fields are added.
        int result = ((this.threadSize * 31 + this.unOpenedCount) * 31 + this.lastSeenMessPos) * 31;
        // Long.hashCode XORs the upper and lower 32 bits, so message IDs beyond the int range
        // still affect the hash.
        result = (Long.hashCode(this.lastSeenMid) + result) * 31;
        result = (Long.hashCode(this.firstMessIdInCov) + result) * 31;
        ESChatMessageMetaData message = this.message;
        return result + (message != null ? message.hashCode() : 0);
    }

    @Override
    public String toString() {
        // Produces ConversationThread(threadSize=..., ..., message=...), with the message rendered
        // by its own toString.
        StringBuilder builder = new StringBuilder("ConversationThread(threadSize=");
        builder.append(this.threadSize);
        builder.append(", unOpenedCount=");
        builder.append(this.unOpenedCount);
        builder.append(", lastSeenMessPos=");
        builder.append(this.lastSeenMessPos);
        builder.append(", lastSeenMid=");
        builder.append(this.lastSeenMid);
        builder.append(", firstMessIdInCov=");
        builder.append(this.firstMessIdInCov);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(")");
        return builder.toString();
    }
}
