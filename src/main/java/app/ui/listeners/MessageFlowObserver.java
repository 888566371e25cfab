/*
 * Pushes a new message list into the compose screen's thread adapter. DiffUtil compares the
 * adapter's current messages with the new list and sends only the resulting changes to the
 * adapter.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.chat.adapter.MessageDiffCallback;
import app.chat.adapter.MessageThreadAdapter;
import app.ptt.util.LogUtil;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

import androidx.recyclerview.widget.DiffUtil;
import kotlin.jvm.internal.Intrinsics;

public final class MessageFlowObserver implements Observer<List> {
    public final MessageComposeFragment fragment;

    public MessageFlowObserver(MessageComposeFragment messageComposeFragment) {
        this.fragment = messageComposeFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(List list) {
        List list2 = list;
        if (list2 != null) {
            StringBuilder builder = LogUtil.newBuilder("observeMessageFlow : setting the flow on adapter ");
            builder.append(list2.size());
            Debugger.i("MCF", builder.toString());
            MessageThreadAdapter threadAdapter = this.fragment.getThreadAdapter();
            // An empty list is skipped, so the adapter keeps its previous messages instead of
            // being cleared. A null list is ignored as well.
            if (!list2.isEmpty()) {
                // Locking on the adapter keeps the snapshot, the swap of messages and the dispatch
                // together with respect to any other code that synchronizes on the same adapter.
                synchronized (threadAdapter) {
                    Intrinsics.checkNotNullParameter(list2, "newMessList");
                    List list3 = list2;
                    // The old messages are copied with toList before the field is replaced, so the
                    // diff compares against the contents as they were.
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MessageDiffCallback(kotlin.collections.CollectionsKt.toList(threadAdapter.messages), list3));
                    Intrinsics.checkNotNullExpressionValue(diffResult, "DiffUtil.calculateDiff(diffCallBack)");
                    // messages is replaced before dispatchUpdatesTo, so the item notifications
                    // that follow refer to the new list.
                    threadAdapter.messages = list3;
                    diffResult.dispatchUpdatesTo(threadAdapter);
                }
            }
        }
    }
}
