/*
 * Drives the message compose screen from a stream of ShowState values. Each value picks one branch
 * by its concrete subtype, and that branch touches only the views it needs. Most branches read
 * lateinit views of the fragment and throw if the view was never set, so states must arrive only
 * after the views exist. A value of any other subtype matches no check and is ignored.
 */
package app.ui.listeners;

import android.net.Uri;
import android.widget.EditText;

import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.chat.ShowState;
import app.chat.adapter.ImageAttachmentAdapter;
import app.chat.adapter.MessageThreadAdapter;
import app.drawer.dsl.ViewUtils;
import app.ui.binding.MessageComposeBindingBase;

import java.util.ArrayList;
import java.util.Objects;

public final class MessageStateObserver implements Observer {
        public final MessageComposeFragment fragment;

        public MessageStateObserver(MessageComposeFragment messageComposeFragment) {
            this.fragment = messageComposeFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            ShowState showState = (ShowState) obj;
            Debugger.i("MCF", " observeMessageViewState : state we got back is : " + showState);
            // Idle scrolls the thread to its last item, but only when the adapter holds any items.
            if (showState instanceof app.chat.ShowState.ShowIdle) {
                MessageComposeFragment messageComposeFragment = this.fragment;
                MessageThreadAdapter threadAdapter = messageComposeFragment.threadAdapter;
                if (threadAdapter == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("threadAdapter");
                    throw null;
                }
                Number count = threadAdapter.getItemCount();
                // A count of zero or less becomes null, which skips the scroll. With 5 items, the
                // list scrolls to position 4.
                if (count.intValue() <= 0) {
                    count = null;
                }
                if (count != null) {
                    RecyclerView messageList = messageComposeFragment.messageList;
                    if (messageList != null) {
                        messageList.smoothScrollToPosition(count.intValue() - 1);
                    } else {
                        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("messageList");
                        throw null;
                    }
                }
            } else if (showState instanceof app.chat.ShowState.ShowProgress) {
                // ShowProgress switches the compose hint: showing true gives the sending hint, and
                // false gives the retry hint.
                boolean z = ((ShowState.ShowProgress) showState).showing;
                MessageComposeFragment messageComposeFragment2 = this.fragment;
                MessageComposeBindingBase messageComposeBindingBase = messageComposeFragment2.composeBinding;
                if (messageComposeBindingBase != null) {
                    messageComposeBindingBase.edtMessageCompose.setHint(z ? messageComposeFragment2.getString(R.string.sending_hint) : messageComposeFragment2.getString(R.string.retry_sending_message));
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("composeBinding");
                    throw null;
                }
            } else if (showState instanceof app.chat.ShowState.ShowError) {
                // ShowError shows the empty-conversation group when failed is true and hides it
                // otherwise.
                Group group = this.fragment.emptyConversation;
                if (group != null) {
                    ViewUtils.setVisible(group, ((ShowState.ShowError) showState).failed);
                } else {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("emptyConversation");
                    throw null;
                }
            } else if (showState instanceof app.chat.ShowState.ScrollTo) {
                MessageComposeFragment messageComposeFragment3 = this.fragment;
                // ScrollTo's position is used as a string resource id and shown as a toast; this
                // branch does no scrolling.
                String message = messageComposeFragment3.getString(((ShowState.ScrollTo) showState).position);
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(message, "getString(viewState.error)");
                messageComposeFragment3.showToast(message);
            } else if (showState instanceof app.chat.ShowState.ShowComposeState) {
                // ShowComposeState sets the empty-conversation visibility from showEmptyMessage
                // and, in either case, resets the hint to the compose hint.
                boolean z2 = ((ShowState.ShowComposeState) showState).showEmptyMessage;
                MessageComposeFragment messageComposeFragment4 = this.fragment;
                Group group2 = messageComposeFragment4.emptyConversation;
                if (group2 == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("emptyConversation");
                    throw null;
                } else {
                    ViewUtils.setVisible(group2, z2);
                    MessageComposeBindingBase messageComposeBindingBase2 = messageComposeFragment4.composeBinding;
                    if (messageComposeBindingBase2 != null) {
                        EditText editText = messageComposeBindingBase2.edtMessageCompose;
                        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(editText, "composeBinding.edtMessageCompose");
                        editText.setHint(messageComposeFragment4.getString(R.string.compose_hint));
                        return;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("composeBinding");
                    throw null;
                }
            } else if (showState instanceof app.chat.ShowState.ShowReset) {
                // ShowReset clears the composer. The attachments are replaced by an empty image
                // list, the pending image URI is dropped, the text is emptied and the attachment
                // group is hidden. onItemToggled is called last, after all of these are reset.
                MessageComposeFragment messageComposeFragment5 = this.fragment;
                ImageAttachmentAdapter imagesAdapter = messageComposeFragment5.getImagesAdapter();
                Objects.requireNonNull(imagesAdapter);
                // A fresh empty list is handed to setImages rather than the current list being
                // cleared in place.
                ArrayList<Uri> arrayList = new ArrayList<>();
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(arrayList, "value");
                imagesAdapter.setImages(arrayList);
                imagesAdapter.notifyDataSetChanged();
                messageComposeFragment5.setPendingImageUri(null);
                EditText editText2 = messageComposeFragment5.messComposeEdt;
                if (editText2 != null) {
                    // Setting null text empties the compose field.
                    editText2.setText((CharSequence) null);
                    Group group3 = messageComposeFragment5.imageAttachmentView;
                    if (group3 != null) {
                        ViewUtils.setVisible(group3, false);
                        messageComposeFragment5.onItemToggled();
                        return;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("imageAttachmentView");
                    throw null;
                }
                kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("messComposeEdt");
                throw null;
            } else if (showState instanceof app.chat.ShowState.SetRefreshing) {
                // SetRefreshing enables or disables pull to refresh from its refreshing flag.
                boolean z3 = ((ShowState.SetRefreshing) showState).refreshing;
                MessageComposeFragment messageComposeFragment6 = this.fragment;
                messageComposeFragment6.setPullToRefreshEnabled(z3);
            } else if (showState instanceof app.chat.ShowState.ShowFinish) {
                MessageComposeFragment messageComposeFragment7 = this.fragment;
                // ShowFinish sets the pending-scroll flag before updating the scroll-to-bottom
                // icon, so the icon update runs with the flag already true.
                messageComposeFragment7.setScrollPending(true);
                messageComposeFragment7.updateScrollToBottomIcon();
            }
        }
    }
