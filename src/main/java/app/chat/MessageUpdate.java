/*
 * Wraps a message whose state changed, with equality and hashing handed to the wrapped
 * PttMetaData.
 */
package app.chat;

import app.base.PttMetaData;

import kotlin.jvm.internal.Intrinsics;

public final class MessageUpdate {

    public final PttMetaData message;

    public MessageUpdate(PttMetaData message) {
        // A null message is rejected here, so every instance holds a message.
        Intrinsics.checkNotNullParameter(message, "message");
        this.message = message;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }

        if (!(o instanceof MessageUpdate)) {
            return false;
        }

        MessageUpdate that = (MessageUpdate) o;

        return Intrinsics.areEqual(message, that.message);
    }

    @Override
    public int hashCode() {
        return message != null ? message.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MessageUpdate(" +
                "message=" + message +
                ")";
    }
}
