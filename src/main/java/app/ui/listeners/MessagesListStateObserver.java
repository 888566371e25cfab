/*
 * Dispatches each ChatAction from the messages list to the matching UI update. ChatEnabled toggles
 * the empty-list text and refreshes the adapter, and ChatIndex shows a toast from a string
 * resource. ChatClear refreshes the adapter and the messaging icon, and ChatRefresh refreshes only
 * the icon. Any other action type is ignored.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.MessagesListFragment;
import com.milalia.eptt.android.viewmodel.TabViewModel;
import com.milalia.eptt.jcommon.Debugger;
import app.chat.ChatAction;
import app.drawer.dsl.ViewUtils;
import kotlin.jvm.internal.Intrinsics;

public final class MessagesListStateObserver implements Observer<ChatAction> {

    public final MessagesListFragment fragment;

    @Override
    public final void onChanged(ChatAction chatAction) {
        ChatAction action = chatAction;
        if (action instanceof ChatAction.ChatEnabled) {
            Debugger.i("MESFR", "EmptyMessageList " + ((ChatAction.ChatEnabled) action).enabled);
            TextView textView = this.fragment.getMessageBinding().emptyMessageText;
            Intrinsics.checkNotNullExpressionValue(textView, "messageBinding.txtEmptyMessageThread");
            // The enabled flag sets the empty-message text's visibility, and the whole adapter is
            // redrawn afterwards.
            ViewUtils.INSTANCE.setVisible(textView, ((ChatAction.ChatEnabled) action).enabled);
            this.fragment.getMessageListAdapter().notifyDataSetChanged();
        } else if (action instanceof ChatAction.ChatIndex) {
            Debugger.i("MESFR", "ErrorState");
            MessagesListFragment messagesListFragment = this.fragment;
            // index is used as a string resource id, so it must name an existing resource or
            // getString throws Resources.NotFoundException.
            String string = messagesListFragment.getString(((ChatAction.ChatIndex) action).index);
            Intrinsics.checkNotNullExpressionValue(string, "getString(viewState.error)");
            messagesListFragment.showToast(string);
        } else if (action instanceof ChatAction.ChatClear) {
            Debugger.i("MESFR", "DeleteAllEvent");
            // The adapter is refreshed before the messaging icon, and tabViewModel must already be
            // set or the observer throws.
            this.fragment.getMessageListAdapter().notifyDataSetChanged();
            TabViewModel tabViewModel = this.fragment.tabViewModel;
            if (tabViewModel != null) {
                tabViewModel.updateMessagingIcon();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tabViewModel");
                throw null;
            }
        } else if (action instanceof ChatAction.ChatRefresh) {
            // Unlike ChatClear, this path updates only the messaging icon and leaves the list
            // adapter untouched.
            Debugger.i("MESFR", "MarkAllAsRead");
            TabViewModel tabViewModel = this.fragment.tabViewModel;
            if (tabViewModel != null) {
                tabViewModel.updateMessagingIcon();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("tabViewModel");
                throw null;
            }
        }
    }

    public MessagesListStateObserver(MessagesListFragment messagesListFragment) {
        this.fragment = messagesListFragment;
    }
}
