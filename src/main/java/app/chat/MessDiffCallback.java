/*
 * Tells RecyclerView's DiffUtil how two snapshots of message metadata differ. Entries are paired
 * by their mid, and paired entries are then compared on a fixed set of fields to decide whether
 * they changed. Both lists are held by reference, so they must not be modified while a diff is
 * being computed.
 */
package app.chat;

import androidx.recyclerview.widget.DiffUtil;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class MessDiffCallback extends DiffUtil.Callback {
    public final List<ESChatMessageMetaData> oldMessList;

    public final List<ESChatMessageMetaData> newMessList;

    public MessDiffCallback(@NotNull List<ESChatMessageMetaData> oldMessList,
                            @NotNull
                            List<ESChatMessageMetaData> newMessList) {
        super();
        Intrinsics.checkNotNullParameter(oldMessList, "oldMessList");
        Intrinsics.checkNotNullParameter(newMessList, "newMessList");
        this.oldMessList = oldMessList;
        this.newMessList = newMessList;
    }

    // Whether both entries show the same content
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        ESChatMessageMetaData oldMess = oldMessList.get(oldItemPosition);
        ESChatMessageMetaData newMess = newMessList.get(newItemPosition);
        // Only these seven fields are compared, so changes to any other field do not count as a
        // content change. messPart is compared with Arrays.equals, element by element rather than
        // by reference, and two null arrays count as equal.
        return ((oldMess.mid == newMess.mid)
                && (oldMess.opened == newMess.opened)
                && (oldMess.received == newMess.received)
                && (oldMess.total == newMess.total)
                && (Intrinsics.areEqual(oldMess.summary, newMess.summary))
                && (Intrinsics.areEqual(oldMess.text, newMess.text))
                && (Arrays.equals(oldMess.messPart, newMess.messPart)));
    }

    // Whether both entries are the same message
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        ESChatMessageMetaData oldMess = oldMessList.get(oldItemPosition);
        ESChatMessageMetaData newMess = newMessList.get(newItemPosition);
        return oldMess.mid == newMess.mid;
    }

    // Size of the new list
    @Override
    public int getNewListSize() {
        return newMessList.size();
    }

    // Size of the old list
    @Override
    public int getOldListSize() {
        return oldMessList.size();
    }
}
