/*
 * Fills a recycled conversation-list row with the summary of a received message and gives the row
 * a context menu. bind sets the time, the read icon and the new-message indicator from the
 * unopened count. When a mode is present, it also fills the attachment icon, the content text and
 * the thread title through ChatTitleKt. The context menu finds its item by looking up the holder's
 * adapter position in the shared metadata list. That list must stay in step with the adapter's
 * rows for the right message to be used.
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
import app.ui.binding.MessageItemBaseBinding;
import app.viewmodel.MessToolBarTitle;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

public final class ReceivedSummaryViewHolder
        extends RecyclerView.ViewHolder
        implements View.OnCreateContextMenuListener {

    /**
     * Used as the thread id when building the title. When it is null, bind leaves the attachment,
     * content and title views untouched.
     */
    public final Integer mode;
    /**
     * Same list object the caller passed in, read when the menu opens, so later changes to that
     * list by the caller are seen here.
     */
    public final ArrayList<ESChatMessageMetaData> messages;
    public final Context context;
    public final PermissionChecker dateFormatter;
    public final MessageItemBaseBinding binding;
    public final MessageContextMenuPresenter contextMenuHandler;
    public final GroupDndUseCase groupUseCase;
    public final ContactListUseCase contactUseCase;

    public ReceivedSummaryViewHolder(MessageItemBaseBinding binding,
                              PermissionChecker dateForm, Integer mode,
                              MessageContextMenuPresenter menuHandler,
                              ArrayList<ESChatMessageMetaData> messages,
                              GroupDndUseCase grpUsc,
                              ContactListUseCase contListUsc, Context cxt) {
        super(binding.getRoot());
        this.binding = binding;
        this.dateFormatter = dateForm;
        this.mode = mode;
        this.contextMenuHandler = menuHandler;
        this.messages = messages;
        this.groupUseCase = grpUsc;
        this.contactUseCase = contListUsc;
        this.context = cxt;
        // Registers the holder itself, so a long press on the row calls onCreateContextMenu below.
        binding.getRoot().setOnCreateContextMenuListener(this);
    }

    /**
     * getAdapterPosition() is checked against the list bounds first because it can fall outside
     * the list, for example once the row is being removed; no menu items are added then.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        if (menu != null) {
            ESChatMessageMetaData messageItem = this.getAdapterPosition() >= 0 && this.getAdapterPosition() < this.messages.size()
                    ? this.messages.get(this.getAdapterPosition()) : null;
            if (messageItem != null) {
                Debugger.i("MLRVH", "onCreateContextMenu");
                // The presenter decides which items to add for this message's metadata.
                this.contextMenuHandler.addMessageMenuItems(menu, messageItem);
            }

        }
    }

    /**
     * Does nothing for a null message. messageStats must not be null when message is not, because
     * its unOpenedCount is read unconditionally.
     */
    public final void bind(final ESChatMessageMetaData message,
                           MessageStats messageStats) {

        if (message != null) {

            MessageItemBaseBinding binding = this.binding;
            // binding.invalidateAll() is called before any view is filled in.
            binding.invalidateAll();

            TextView subject = binding.receiveSummaryText;
            UserInputFilters.linkifyAll(subject);

            TextView timeText = binding.timeStampText;


            timeText.setText(dateFormatter.formatTimestamp(message.timestamp));

            ImageView messageIcon = binding.messageIcon;

            // One unopened message is enough for the red-dot icon and the visible left indicator.
            // For example, unOpenedCount 2 gives both, and 0 gives the plain blue icon and hides
            // the indicator.
            messageIcon.setImageResource(messageStats.unOpenedCount > 0
                    ? R.drawable.ic_message_received_blue_red
                    : R.drawable.ic_message_received_blue);
            ConstraintLayout leftIndicator = binding.newMessageIndicator;


            ViewUtils.setVisible(leftIndicator, messageStats.unOpenedCount > 0);
            if (mode != null) {
                int threadId = mode.intValue();

                ImageView imvAttachment = binding.attachmentIcon;

                TextView txtReceiveSummary = binding.receiveSummaryText;

                // ChatTitleKt fills both the attachment icon and the summary text from the
                // metadata.
                ChatTitleKt.bindMessageContent(message, imvAttachment, txtReceiveSummary, this.context);

                MessToolBarTitle title = ChatTitleKt.threadTitle(message, threadId,
                        this.groupUseCase, this.contactUseCase);

                TextView adhocText = binding.messageText;

                // A resId of -1 marks a title with no string resource, so the plain string is
                // shown instead.
                adhocText.setText( title.resId != -1 ? adhocText.getContext().getString(title.resId) :
                        title.string);
            }

        }
    }
}
