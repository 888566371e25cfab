/*
 * Immutable value describing one chat message. It holds an id, three counters (opened, received,
 * total), a timestamp, status and type codes, summary and body text, an optional image string, the
 * sender both as a numeric id and as a MessageParticipant, and a RecordState. The constructor
 * rejects null for the four non-null reference arguments before assigning any field. equals,
 * hashCode and toString are derived from all thirteen fields.
 */
package app.chat;

import app.base.RecordState;

import app.ptt.util.LogUtil;

import com.milalia.eptt.core.common.MessageParticipant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ESChatMessage {
    public final long mid;

    public final int opened;

    public final int received;

    public final int total;

    public final long timestamp;

    public final int status;

    public final int type;

    @NotNull
    public final String summary;

    @NotNull
    public final String text;

    /**
     * This is the only field allowed to be null. equals handles it through Intrinsics.areEqual,
     * and hashCode handles it with an explicit null check.
     */
    @Nullable
    public final String image;

    public final int senderUid;

    @NotNull
    public final MessageParticipant sender;

    @NotNull
    public final RecordState cxtInfo;

    public ESChatMessage(long mid,
                         int opened,
                         int received,
                         int total,
                         long timestamp,
                         int status,
                         int type,
                         @NotNull
                         String summary,
                         @NotNull
                         String text,
                         @Nullable
                         String image,
                         int senderUid,
                         @NotNull
                         MessageParticipant sender,
                         @NotNull
                         RecordState cxtInfo) {
        // Each check throws, naming the argument, when null reaches a non-null parameter, so a
        // half-built message cannot exist. image is not checked because it may be null.
        Intrinsics.checkNotNullParameter(summary, "summary");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(sender, "sender");
        Intrinsics.checkNotNullParameter(cxtInfo, "cxtInfo");
        this.mid = mid;
        this.opened = opened;
        this.received = received;
        this.total = total;
        this.timestamp = timestamp;
        this.status = status;
        this.type = type;
        this.summary = summary;
        this.text = text;
        this.image = image;
        this.senderUid = senderUid;
        this.sender = sender;
        this.cxtInfo = cxtInfo;
    }

    public final long getMid() {
        return mid;
    }

    public final int getOpened() {
        return opened;
    }

    public final int getReceived() {
        return received;
    }

    public final int getTotal() {
        return total;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final int getStatus() {
        return status;
    }

    public final int getType() {
        return type;
    }

    @NotNull
    public final String getSummary() {
        return summary;
    }

    @NotNull
    public final String getText() {
        return text;
    }

    @Nullable
    public final String getImage() {
        return image;
    }

    public final int getSenderUid() {
        return senderUid;
    }

    @NotNull
    public final MessageParticipant getSender() {
        return sender;
    }

    @NotNull
    public final RecordState getCxtInfo() {
        return cxtInfo;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof ESChatMessage) {
                other = (ESChatMessage)other;
                // Two messages are equal only when all thirteen fields match. Primitives are
                // compared with ==, while the strings and the sender and cxtInfo objects go
                // through Intrinsics.areEqual, which calls equals after a null check. A message
                // whose counters changed is therefore a different value even though its mid is the
                // same.
                if (mid == ((ESChatMessage) other).mid && opened == ((ESChatMessage) other).opened && received == ((ESChatMessage) other).received && total == ((ESChatMessage) other).total && timestamp == ((ESChatMessage) other).timestamp && status == ((ESChatMessage) other).status && type == ((ESChatMessage) other).type && Intrinsics.areEqual(summary, ((ESChatMessage) other).summary) && Intrinsics.areEqual(text, ((ESChatMessage) other).text) && Intrinsics.areEqual(image, ((ESChatMessage) other).image) && senderUid == ((ESChatMessage) other).senderUid && Intrinsics.areEqual(sender, ((ESChatMessage) other).sender) && Intrinsics.areEqual(cxtInfo, ((ESChatMessage) other).cxtInfo)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the long hash of mid and multiplies by 31 before adding each further field
        // in declaration order. Field order matters: swapping the values of opened and received
        // changes the result.
        int result = (((Long.hashCode(mid) * 31 + opened) * 31 + received) * 31 + total) * 31;
        result = (((Long.hashCode(timestamp) + result) * 31 + status) * 31 + type) * 31;
        // Only image can actually be null at this point, because the constructor already rejected
        // null for the other references. A null image contributes 0.
        String string = summary;
        result = (result + (string != null ? string.hashCode() : 0)) * 31;
        String string2 = text;
        result = (result + (string2 != null ? string2.hashCode() : 0)) * 31;
        String string3 = image;
        result = ((result + (string3 != null ? string3.hashCode() : 0)) * 31 + senderUid) * 31;
        MessageParticipant messageParticipant = sender;
        result = (result + (messageParticipant != null ? messageParticipant.hashCode() : 0)) * 31;
        RecordState recordState = cxtInfo;
        return result + (recordState != null ? recordState.hashCode() : 0);
    }

    @Override
    @NotNull
    public String toString() {
        // Prints every field in declaration order, including the full text, so log output carries
        // the message body.
        StringBuilder stringBuilder = LogUtil.startBuilder("ESChatMessage(mid=");
        stringBuilder.append(mid);
        stringBuilder.append(", opened=");
        stringBuilder.append(opened);
        stringBuilder.append(", received=");
        stringBuilder.append(received);
        stringBuilder.append(", total=");
        stringBuilder.append(total);
        stringBuilder.append(", timestamp=");
        stringBuilder.append(timestamp);
        stringBuilder.append(", status=");
        stringBuilder.append(status);
        stringBuilder.append(", type=");
        stringBuilder.append(type);
        stringBuilder.append(", summary=");
        stringBuilder.append(summary);
        stringBuilder.append(", text=");
        stringBuilder.append(text);
        stringBuilder.append(", image=");
        stringBuilder.append(image);
        stringBuilder.append(", senderUid=");
        stringBuilder.append(senderUid);
        stringBuilder.append(", sender=");
        stringBuilder.append(sender);
        stringBuilder.append(", cxtInfo=");
        stringBuilder.append(cxtInfo);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
