/*
 * Shows chat messages in rows of two kinds, those whose senderUid equals the local user id and all
 * others, each with its own layout and holder. On bind it reads three values for the message's
 * lastSeen context through the ValueChannel, packs them into MessageStats for the holder, and
 * attaches click and long-press listeners. The messages list is handed to every holder at
 * creation, and the public methods synchronize on the adapter, so list reads and the adapter's own
 * calls share one lock.
 */
package app.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.base.RecordState;
import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;
import app.call.ValueChannel;
import app.presenter.menu.contextmenu.ContextItem;
import app.callpanel.receivers.MessageContextMenuPresenter;
import app.chat.ESChatMessageMetaData;
import app.chat.holder.ReceivedSummaryViewHolder;
import app.chat.holder.SentSummaryViewHolder;
import app.ui.binding.ChatItemBaseBinding;
import app.ui.binding.MessageItemBaseBinding;
import app.time.format.PermissionChecker;
import app.messaging.model.MessageStats;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ContactListUseCase;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for the message list; messages sent by the local user and received
 * messages use separate row layouts.
 */
@SuppressWarnings("LocalVariableName")
public final class MessageListAdapter
extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final PermissionChecker dateFormatter;
    public final MessageContextMenuPresenter menuHandler;
    public final Context context;
    public final ValueChannel conversationThreadUseCase;
    public final GroupDndUseCase groupUseCase;
    public final ContactListUseCase contactListUseCase;

    /**
     * Handed as is to each holder in onCreateViewHolder; clearMessages empties it in place, so the
     * object given to holders is the one that gets cleared.
     */
    public ArrayList<ESChatMessageMetaData> messages;
    /**
     * Must be set before a row is tapped; a tap on a row with a message while it is null throws
     * UninitializedPropertyAccessException.
     */
    public MessageListListener messageClickListener;
    /**
     * Records the last long-pressed message and its position; starts as (null, -1) until a row is
     * long-pressed.
     */
    public ContextItem<ESChatMessageMetaData> longPressedMessage;

    /**
     * Null when the connection has no configuration; then only rows whose sender is also null, or
     * rows with no message, count as sent.
     */
    public final Integer localUserId;

    public MessageListAdapter(
        final ConnectionFacade commonUseCase ,
        final PermissionChecker dateFormatter ,
        final MessageContextMenuPresenter menuHandler ,
        final Context context ,
        final ValueChannel convThreadUsc ,
        final GroupDndUseCase grpUsc ,
        final ContactListUseCase contListUsc ) {
        super();

        Intrinsics.checkNotNullParameter(commonUseCase, "commonUseCase");
        Intrinsics.checkNotNullParameter(dateFormatter, "dateFormatter");
        Intrinsics.checkNotNullParameter(menuHandler, "menuHandler");
        Intrinsics.checkNotNullParameter(context, "context");

        Intrinsics.checkNotNullParameter(convThreadUsc, "convThreadUsc");
        Intrinsics.checkNotNullParameter(grpUsc, "grpUsc");
        Intrinsics.checkNotNullParameter(contListUsc, "contListUsc");

        this.dateFormatter = dateFormatter;
        this.menuHandler = menuHandler;
        this.context = context;

        conversationThreadUseCase = convThreadUsc;
        groupUseCase = grpUsc;
        contactListUseCase = contListUsc;
        Configuration readCUsr = commonUseCase.getConfiguration();
        localUserId = readCUsr != null ? Integer.valueOf(readCUsr.userId) : null;
        longPressedMessage = new ContextItem<ESChatMessageMetaData>(null, -1);
        messages = new ArrayList<ESChatMessageMetaData>();
    }

    @Override
    public synchronized int getItemCount() {
        ArrayList<ESChatMessageMetaData> m = getMessages();
        return m.size();
    }

    @Override
    public synchronized int getItemViewType(final int idx) {
        // getMessage returns null outside the list, so an index past the end still gets a type: a
        // null sender against a non-null local id gives 2.
        ESChatMessageMetaData c = getMessage(idx);
        int type = 1; // message sent by the local user
        Integer sender = (c != null ? c.senderUid : null);
        // Intrinsics.areEqual compares the boxed ids by value; a plain == on two Integer objects
        // would compare references.
        if (!Intrinsics.areEqual(sender, localUserId)) {
            type = 2; // received message
        }
        return type;
    }

    @Override
    public synchronized void onBindViewHolder(
        @NonNull final RecyclerView.ViewHolder vholder, final int idx) {

        Intrinsics.checkNotNullParameter(vholder, "holder");

        ESChatMessageMetaData m = getMessage(idx);
        RecordState c = (m != null ? m.cxtInfo : null);
        Long lcxt = null;
        if (c != null) {
            lcxt = c.lastSeen;
        }

        // a value of -1 means there is nothing to look up
        if ((lcxt != null) && lcxt == -1L) {
            lcxt = null;
        }

        Long lstCxt = lcxt;

        MessageStats mstats;

        if (lstCxt != null) {
            long cxtId = lstCxt.longValue();

            ValueChannel threadUseCase = this.conversationThreadUseCase;
            // The three reads all use the same context id; readInt goes into the second argument
            // of MessageStats and readFlag into the third.
            int readLength = threadUseCase.readShort(cxtId);
            int readServices = threadUseCase.readFlag(cxtId);
            int readAttr = threadUseCase.readInt(cxtId);

            mstats = new MessageStats(
                readLength,
                readAttr,
                readServices);
        } else {
            mstats = new MessageStats(-1,-1,-1);
        }

        Debugger.i("MESSLA", String.valueOf(mstats));

        View itemKid = vholder.itemView;
        
        // The listener is replaced on every bind and captures this bind's message, so a recycled
        // row never reports the message it showed before; rows without a message ignore taps.
        itemKid.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                if (m != null) {
                    MessageListListener mlst = messageClickListener;
                    if (mlst == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("messageClickListener");
                        throw null;
                    }
                    mlst.onMessageClick(m);
                }
            }
        });

        // The holder's own type decides the cast, which matches the class onCreateViewHolder made
        // for that type; type 1 rows bind as sent, type 2 as received.
        int recycleType = vholder.getItemViewType();
        if (recycleType != 1){
            if (recycleType == 2){
                ReceivedSummaryViewHolder sendholderHoldr = (ReceivedSummaryViewHolder) vholder;
                sendholderHoldr.bind(m, mstats);
            }
        } else {
            SentSummaryViewHolder recvholderHoldr = (SentSummaryViewHolder) vholder;
            recvholderHoldr.bind (m, mstats);
        }

        vholder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public final boolean onLongClick(View var1) {
                // idx is the position at this bind. Returning false leaves the long click
                // unconsumed, so the view's own long-press handling, such as a context menu, still
                // runs.
                longPressedMessage = new ContextItem<>(m, idx);
                return false;
            }
        });
    }

    @Override
    public synchronized RecyclerView.ViewHolder onCreateViewHolder(
        @NonNull final ViewGroup parent,
        final int viewType) {

        Intrinsics.checkNotNullParameter(parent, "parent");
        LayoutInflater inflate = LayoutInflater.from(parent.getContext());
        ArrayList<ESChatMessageMetaData> messanchor = getMessages();
        RecyclerView.ViewHolder _msghold = null;
        // Type 2 gets the received row layout and ReceivedSummaryViewHolder, type 1 the sent
        // layout and SentSummaryViewHolder; any other type throws IllegalArgumentException with
        // the invalid_view_type string as its message.
        if (viewType != 1) {
            if (viewType != 2) {
                String message = context.getResources().getString(R.string.invalid_view_type);
                throw new IllegalArgumentException(message);
            }

            int includeId = MessageItemBaseBinding.includeId;
            DataBindingComponent _bdummy = DataBindingUtil.getDefaultComponent();
            MessageItemBaseBinding _bind_base =
                (MessageItemBaseBinding)DataBindingUtil.
                inflate(inflate,
                    R.layout.message_list_row_rx,
                    parent,
                    false,
                    null);
            Intrinsics.checkNotNullExpressionValue(_bind_base, "MessageListRowRxBinding.\u2026(inflater, parent, false)");
            PermissionChecker dateinfo = dateFormatter;
            Integer cxt_lr = localUserId;
            MessageContextMenuPresenter _msgetxtme = menuHandler;
            GroupDndUseCase grpUpd = groupUseCase;
            ContactListUseCase contLi = contactListUseCase;
            Context _cMSg = context;

            _msghold = new ReceivedSummaryViewHolder(
                _bind_base,
                dateinfo,
                cxt_lr,
                _msgetxtme,
                messanchor,
                grpUpd, contLi, _cMSg);

        } else {
            int includeId = ChatItemBaseBinding.includeId;
            DataBindingComponent _bdummy = DataBindingUtil.getDefaultComponent();
            ChatItemBaseBinding _senbind =
                (ChatItemBaseBinding) DataBindingUtil.
                inflate(inflate,
                    R.layout.message_list_row_send,
                    parent,
                    false,
                    null);
            Intrinsics.checkNotNullExpressionValue(_senbind, "MessageListRowSendBindin\u2026(inflater, parent, false)");
            PermissionChecker dateinfo1 = this.dateFormatter;
            Integer cxt_valer = this.localUserId;
            Context _cMSg1 = this.context;
            MessageContextMenuPresenter _msgetxtme1 = this.menuHandler;
            GroupDndUseCase grpUpd1 = this.groupUseCase;
            ContactListUseCase contLi1 = this.contactListUseCase;

            // The two holder constructors take the same values in different orders, so arguments
            // must be kept in each constructor's own order.
            _msghold = new SentSummaryViewHolder(
                _senbind,
                dateinfo1,
                cxt_valer,
                messanchor,
                _cMSg1,
                _msgetxtme1,
                grpUpd1, contLi1);

        }
        return _msghold;
    }

    public final synchronized void clearMessages() {
        ArrayList<ESChatMessageMetaData> a = getMessages();
        a.clear();
        // notifyDataSetChanged makes RecyclerView rebind every row, since the removed range is not
        // reported.
        notifyDataSetChanged();
    }

    public final synchronized ESChatMessageMetaData getMessage(final int p_1) {
        ArrayList<ESChatMessageMetaData> m = getMessages();
        int s = m.size() ;
        // Out-of-range positions, negative or at least the size, yield null; with three messages,
        // index 3 gives null.
        return ( (p_1 >= 0) && (p_1 < s) )? m.get(p_1) : null;
    }

    /**
     * Returns the live field, not a copy; synchronized only guards reading the reference.
     */
    public final synchronized ArrayList<ESChatMessageMetaData> getMessages() {
        return this.messages;
    }
}
