/*
 * Lets DiffUtil compare two message lists held by reference: rows are the same item when their mid
 * matches, and unchanged when mid, opened, received, total and the summary, image and text values
 * all match.
 */
package app.chat.adapter;

import androidx.recyclerview.widget.DiffUtil;

import app.chat.ESChatMessage;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

@SuppressWarnings({"WeakerAccess"})
public final class MessageDiffCallback
extends DiffUtil.Callback {

    public final List<ESChatMessage> oldList;

    public final List<ESChatMessage> newList;

    public MessageDiffCallback(
        final List<ESChatMessage> oldMessList,
        final List<ESChatMessage> newMessList) {

        super();
        Intrinsics.checkNotNullParameter(oldMessList, "oldMessList");
        Intrinsics.checkNotNullParameter(newMessList, "newMessList");
        this.oldList = oldMessList;
        this.newList = newMessList;
    }

    @Override
    public boolean areContentsTheSame(
        final int oldListItemPosition 
        , final int newListItemPosition) {

        ESChatMessage _old = this.oldList.get(oldListItemPosition);
        ESChatMessage _new = this.newList.get(newListItemPosition);
        // The numeric fields are compared with ==, while summary, image and text use
        // Intrinsics.areEqual, which treats two nulls as equal and otherwise calls equals.
        return _old.mid == _new.mid
            && _old.opened == _new.opened
            && _old.received == _new.received
            && _old.total == _new.total
            && Intrinsics.areEqual(_old.summary, _new.summary)
            && Intrinsics.areEqual(_old.image, _new.image)
            && Intrinsics.areEqual(_old.text, _new.text);
    }

    @Override
    public boolean areItemsTheSame(final int oldItemPosition, final int newItemPosition) {
        // Only mid is checked, so an edited message keeps its row and is rebound instead of being
        // removed and inserted.
        return this.oldList.get(oldItemPosition).mid == this.newList.get(newItemPosition).mid;
    }

    @Override
    public int getNewListSize() {
        return this.newList.size();
    }

    @Override
    public int getOldListSize() {
        return this.oldList.size();
    }
}
