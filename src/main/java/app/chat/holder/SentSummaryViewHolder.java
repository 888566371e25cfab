/*
 * Fills a recycled conversation-list row with the summary of a message the user sent, and gives
 * the row a context menu. bind writes the time, the unopened indicator, the delivered and read
 * summary strings built from counts each lowered by one, and a status icon chosen from the raw
 * counts. When a mode is present, ChatTitleKt fills the attachment icon, the content text and the
 * thread title. The context menu takes its item from the shared metadata list at the holder's
 * adapter position. That list must match the adapter's rows for the menu to act on the shown
 * message.
 */
package app.chat.holder;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.call.GroupDndUseCase;
import app.callpanel.receivers.MessageContextMenuPresenter;
import app.chat.ESChatMessageMetaData;
import app.drawer.dsl.ViewUtils;
import app.error.text.UserInputFilters;
import app.time.format.PermissionChecker;
import app.messaging.model.MessageStats;
import app.ui.binding.ChatItemBaseBinding;
import app.viewmodel.MessToolBarTitle;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class SentSummaryViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener {

    public final Context context;
    /**
     * Thread id for the title. When it is null, bind does not touch the attachment, content or
     * title views.
     */
    public final Integer mode;
    public final ChatItemBaseBinding binding;
    /**
     * The caller's own list, read at the moment the menu opens.
     */
    public final ArrayList<ESChatMessageMetaData> messages;
    public final MessageContextMenuPresenter contextMenuHandler;
    public final GroupDndUseCase groupUseCase;
    public final ContactListUseCase contactUseCase;
    public final PermissionChecker dateFormatter;

    public SentSummaryViewHolder(ChatItemBaseBinding binding,
                          PermissionChecker dateFormatter, Integer mode,
                          ArrayList<ESChatMessageMetaData> messages,
                          Context cxt, MessageContextMenuPresenter menuHandler,
                          GroupDndUseCase grpUsc,
                          ContactListUseCase contListUsc) {
        super(binding.getRoot());
        this.binding = binding;
        this.dateFormatter = dateFormatter;
        this.mode = mode;
        this.messages = messages;
        this.context = cxt;
        this.contextMenuHandler = menuHandler;
        this.groupUseCase = grpUsc;
        this.contactUseCase = contListUsc;
        // Long-pressing the row root calls onCreateContextMenu on this holder.
        binding.getRoot().setOnCreateContextMenuListener(this);
    }

    /**
     * The position is checked against the list size because getAdapterPosition() may lie outside
     * it; in that case no menu items are added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menu != null) {
            ESChatMessageMetaData messageItem = this.getAdapterPosition() >= 0 && this.getAdapterPosition() < this.messages.size()
                    ? this.messages.get(this.getAdapterPosition()) : null;
            if (messageItem != null) {
                Debugger.i("MLSVH", "onCreateContextMenu");
                this.contextMenuHandler.addMessageMenuItems(menu, messageItem);
            }

        }
    }

    /**
     * Does nothing for null metadata. messageStats is read without a null check otherwise.
     */
    public final void bind(final ESChatMessageMetaData message,
                           MessageStats messageStats) {

        if (message != null) {
            ChatItemBaseBinding binding = this.binding;
            // Invalidates the binding before any view is written for this message.
            binding.invalidateAll();

            TextView subject = binding.statusText;
            UserInputFilters.linkifyAll(subject);

            // Each count is lowered by one, floored at zero. For example, raw total 3, received 3
            // and opened 1 become 2, 2 and 0.
            int total = message.total > 0
                    ? message.total - 1 : 0;
            int received = message.received > 0
                    ? message.received - 1 : 0;
            int opened = message.opened > 0
                    ? message.opened - 1 : 0;

            TextView timeText = binding.extraText;

            timeText.setText(dateFormatter.formatTimestamp(message.timestamp));

            ConstraintLayout leftIndicator = binding.leftContainer;
            ViewUtils.setVisible(leftIndicator, messageStats.unOpenedCount > 0);

            TextView timeTextSent = binding.titleText;
            // The summary forms are used even for one recipient. For example, the adjusted counts
            // above give the delivered summary with 2 and 2 and the read summary with 0 and 2.
            String fullSumry = context.getString(R.string.delivered_summary, received, total);

            timeTextSent.setText(fullSumry);

            timeTextSent = binding.timeText;
            fullSumry = context.getString(R.string.read_summary, opened, total);
            timeTextSent.setText(fullSumry);

            // The raw counts from the example above choose the icon: received 3 is above 1 and
            // equals total, and opened 1 is not above 1, so the result is green_red.
            ImageView delStatus = binding.rightIcon;
            int statusIcon;
            // Uses the raw counts: received of 1 or less is all red. received equal to total gives
            // a green first half, otherwise yellow; opened above 1 gives green when it equals
            // total, yellow otherwise, and opened of 1 or less gives red.
            if (message.received <= 1) {
                statusIcon = R.drawable.ic_message_sent_red_red;
            } else {

                statusIcon = (message.received == message.total)
                        ? (message.opened > 1)
                        ? (message.opened == message.total)
                        ? R.drawable.ic_message_sent_green_green
                        : R.drawable.ic_message_sent_green_yellow
                        : R.drawable.ic_message_sent_green_red
                        : (message.opened > 1)
                        ? R.drawable.ic_message_sent_yellow_yellow
                        : R.drawable.ic_message_sent_yellow_red;
            }
            // The icon is set as the view's background, not as its image source.
            delStatus.setBackgroundResource(statusIcon);

            if (this.mode != null) {

                int threadId = this.mode;

                ImageView imvAttachment = binding.leftIcon;

                TextView messageText = binding.statusText;
                ChatTitleKt.bindMessageContent(message, imvAttachment, messageText, context);
                MessToolBarTitle title = ChatTitleKt.threadTitle(message, threadId,
                        this.groupUseCase, this.contactUseCase);

                TextView adhocText = binding.subtitleText;
                // A resId of -1 means the title has no string resource, so its plain string is
                // shown.
                adhocText.setText(title.resId != -1 ? adhocText.getContext().getString(title.resId) : title.string);
            }

        }
    }

}
