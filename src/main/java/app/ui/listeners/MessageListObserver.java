/*
 * Pushes each new message list into the fragment's adapter using a computed diff, so the recycler
 * view updates only the rows that changed. It then hides the empty-thread text and refreshes the
 * options menu.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.MessagesListFragment;

import app.chat.MessDiffCallback;
import app.chat.adapter.MessageListAdapter;
import app.drawer.dsl.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class MessageListObserver implements Observer {
        public final MessagesListFragment fragment;

        public MessageListObserver(MessagesListFragment messagesListFragment) {
            this.fragment = messagesListFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            List list = (List) obj;
            // A null list is ignored entirely, leaving the empty text, the adapter and the menu as
            // they were.
            if (list != null) {
                TextView textView = this.fragment.getMessageBinding().emptyMessageText;
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(textView, "messageBinding.txtEmptyMessageThread");
                ViewUtils.INSTANCE.setVisible(textView, false);
                MessageListAdapter messageListAdapter = this.fragment.getMessageListAdapter();
                // Locking the adapter makes the snapshot, the diff and the replacement of messages
                // one step with respect to other code synchronized on the same adapter.
                synchronized (messageListAdapter) {
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(list, "newMessList");
                    // The old contents are copied with toList before the adapter's list is
                    // replaced, so the diff compares the previous messages with the new ones.
                    MessDiffCallback messDiffCallback = new MessDiffCallback(kotlin.collections.CollectionsKt.toList(messageListAdapter.messages), list);
                    androidx.recyclerview.widget.DiffUtil.DiffResult diffResult = androidx.recyclerview.widget.DiffUtil.calculateDiff(messDiffCallback);
                    kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(diffResult, "DiffUtil.calculateDiff(diffCallBack)");
                    ArrayList arrayList = messageListAdapter.messages;
                    arrayList.clear();
                    arrayList.addAll(list);
                    // Updates are dispatched only after messages holds the new list, so the
                    // adapter reads the new data when it binds the changed rows.
                    diffResult.dispatchUpdatesTo(messageListAdapter);
                }
                this.fragment.invalidateOptionsMenuSafely();
            }
        }
    }
