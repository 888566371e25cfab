/*
 * Immutable send request made of a CallIdentity, a numeric context id, a MessageConfig and an
 * optional list of image URI strings. The constructor rejects a null message or messType but
 * stores the list reference as passed. Later changes the caller makes to that list therefore show
 * through getImageUri, equals and hashCode.
 */
package app.chat;

import app.base.CallIdentity;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.messaging.MessageConfig;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

public final class ESChatOutGoingMessage
{
    @NotNull
    public final CallIdentity message;
    public final long contextId;
    @NotNull
    public final MessageConfig messType;
    @Nullable
    public final ArrayList<String> imageUri;

    public ESChatOutGoingMessage(@NotNull CallIdentity message, long contextId, @NotNull MessageConfig messType, @Nullable ArrayList<String> stringArrayList) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(messType, "messType");
        this.message = message;
        this.contextId = contextId;
        this.messType = messType;
        this.imageUri = stringArrayList;
    }

    public final CallIdentity getMessage() {
        return message;
    }

    public final long getContextId() {
        return contextId;
    }

    public final MessageConfig getMessType() {
        return messType;
    }

    /**
     * Returns the stored list, which may be null, typed as a raw ArrayList without its String
     * element type.
     */
    public final ArrayList getImageUri() {
        return imageUri;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this != other) {
            if (other instanceof ESChatOutGoingMessage)
            {
                other = (ESChatOutGoingMessage)other;
                // ArrayList equality compares elements one by one in order, so two requests with
                // separately built but identical URI lists are equal. A null list equals only
                // another null list.
                if (Intrinsics.areEqual(message, ((ESChatOutGoingMessage) other).message) && contextId == ((ESChatOutGoingMessage) other).contextId && Intrinsics.areEqual(messType, ((ESChatOutGoingMessage) other).messType) && Intrinsics.areEqual(imageUri, ((ESChatOutGoingMessage) other).imageUri))
                    return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the message hash, the contextId hash, the messType hash and the list hash with
        // multiplier 31, using 0 for a null list. An empty list hashes to 1 under the List
        // contract, so an empty list and a null list hash differently.
        int imageHash = 0;
        CallIdentity callIdentity = this.message;
        int result = callIdentity != null ? callIdentity.hashCode() : 0;
        result = ((result * 31 + Long.hashCode(this.contextId)) * 31);
        MessageConfig messageConfig = this.messType;
        int typeHash = messageConfig != null ? messageConfig.hashCode() : 0;
        typeHash = result + typeHash;
        ArrayList arrayList = this.imageUri;
        if (arrayList != null) {
            imageHash = arrayList.hashCode();
        }
        return typeHash * 31 + imageHash;
    }

    @Override
    @NotNull
    public String toString() {
        StringBuilder stringBuilder = LogUtil.startBuilder("ESChatOutGoingMessage(message=");
        stringBuilder.append(message);
        stringBuilder.append(", contextId=");
        stringBuilder.append(contextId);
        stringBuilder.append(", messType=");
        stringBuilder.append(messType);
        stringBuilder.append(", imageUri=");
        stringBuilder.append(imageUri);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
