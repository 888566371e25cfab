/*
 * Feeds a conversation's messages to a RecyclerView, picking a sent or received row by comparing
 * each sender uid with the configured user id. Binding gives each holder its message and the one
 * before it. It shows a one-time new-messages marker on the row named by pendingNewMessage. For a
 * message with status 0 and a known lastSeen, it also sends a delivery report and tells
 * threadAdapterLis the message was opened. Reads of messages go through methods synchronized on
 * the adapter.
 */
package app.chat.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.call.ConnectionFacade
import app.call.MessageUseCase
import app.call.ValueChannel
import app.chat.ESChatMessage
import app.chat.holder.ReceiveMessageViewHolder
import app.chat.holder.SendMessageViewHolder
import app.drawer.dsl.ViewUtils
import app.messaging.model.UnOpenedMessage
import app.time.format.PermissionChecker
import app.ui.binding.ReceivedMessageBinding
import app.ui.binding.SentMessageBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.jcommon.Debugger

class MessageThreadAdapter(
    private val commonUseCase: ConnectionFacade,
    private val context: Context,
    private val dateFormatter: PermissionChecker,
    private val messUseCase: MessageUseCase,
    private val converThrdUsc: ValueChannel,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced whole by callers; reads by position go through getMessage, so out-of-range
     * positions give null instead of throwing.
     */
    @JvmField
    var messages: List<ESChatMessage> = emptyList()

    /**
     * Unread info awaiting the marker; set to null once the marker is shown on the row whose mid
     * equals its lastMessageId.
     */
    @JvmField
    var pendingNewMessage: UnOpenedMessage? = null
    /**
     * Only ever set to true here, so each adapter instance shows the marker at most once.
     */
    private var newMessageCountReset = false
    /**
     * Used by holder click callbacks and when binding unseen messages; reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    lateinit var threadAdapterLis: ThreadListener
    /** Cleared when the conversation's view is gone. */
    var isActive = true
    /** The conversation (context id) shown, null when none. */
    var currentThread: Long? = null

    /**
     * A missing message or configuration counts as a mismatch (type 2), except when both are
     * missing: null equals null, so the row counts as sent.
     */
    @Synchronized
    override fun getItemViewType(position: Int): Int =
        if (getMessage(position)?.senderUid == commonUseCase.getConfiguration()?.userId) {
            1 // sent message
        } else {
            2 // received message
        }

    @Synchronized
    override fun getItemCount(): Int {
        return messages.size
    }

    /**
     * Uses the message mid as item id, or -1 for an out-of-range position.
     */
    @Synchronized
    override fun getItemId(position: Int): Long {
        return getMessage(position)?.mid ?: -1L
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // Types 1 and 2 must match getItemViewType; any other value throws.
        return when (viewType) {
            1 -> {
                val sendBinding: SentMessageBinding =
                    DataBindingUtil.inflate(inflater, R.layout.send_message_view, parent, false)

                // The click lambda forwards the given string to threadAdapterLis, read when the
                // click happens.
                SendMessageViewHolder(sendBinding, dateFormatter, context,
                    { value: String -> threadAdapterLis.onMessageClicked(value) })

            }

            2 -> {
                val receiveBinding: ReceivedMessageBinding =
                    DataBindingUtil.inflate(inflater, R.layout.receive_message_view, parent, false)

                ReceiveMessageViewHolder(receiveBinding, dateFormatter, context,
                    { value: String -> threadAdapterLis.onMessageClicked(value) })
            }

            else -> throw IllegalArgumentException(context.getString(R.string.invalid_view_type))
        }
    }

    /**
     * Hides the marker group before a holder is reused, so a marker shown for one message does not
     * reappear on another row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is SendMessageViewHolder) {
            hideGroupIfVisible(R.id.sendNewMessageViewGroup,holder)
        } else if (holder is ReceiveMessageViewHolder) {
            hideGroupIfVisible(R.id.rxNewMessageViewGroup,holder)
        }
    }

    @Synchronized
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val currentMessage = getMessage(position)
        // Position 0 has no predecessor and gets null.
        val prevMessage = if (position == 0) null else getMessage(position - 1)

        // Bind the view holder
        when (holder.itemViewType) {
            1 -> {
                val sentHolder = holder as SendMessageViewHolder
                sentHolder.bind(currentMessage, prevMessage)
                // The marker views are looked up by id and asserted non-null; a layout without
                // them throws NullPointerException here.
                currentMessage?.let { showNewMessageCount(currentMess = it, sentHolder.itemView.findViewById(R.id.txtNewMessCount)!!, sentHolder.itemView.findViewById(R.id.sendNewMessageViewGroup)!!) }
            }

            2 -> {
                currentMessage?.let {
                    // Received rows with no summary and no image are bound without the
                    // new-message marker.
                    if (it.summary.isNotEmpty() || !it.image.isNullOrEmpty()) {
                        val receivedHolder = holder as ReceiveMessageViewHolder
                        receivedHolder.bind(currentMessage, prevMessage)

                        showNewMessageCount(currentMess = currentMessage, receivedHolder.itemView.findViewById(R.id.txtNewMessCount)!!, receivedHolder.itemView.findViewById(R.id.rxNewMessageViewGroup)!!)
                    } else {
                        (holder as ReceiveMessageViewHolder).bind(currentMessage, prevMessage)
                    }
                }
            }
        }

        // The check runs on every bind of such a message, so scrolling back to it repeats both
        // calls until its status changes. lastSeen passes through converThrdUsc.readInt before
        // reaching the listener.
        if (currentMessage?.status == 0 && currentMessage.cxtInfo.lastSeen != -1L) {
            messUseCase.sendDelivered(currentMessage.mid)
            threadAdapterLis.onMessageOpened(currentMessage.cxtInfo, converThrdUsc.readInt(currentMessage.cxtInfo.lastSeen))
        }
    }

    /**
     * Shows the group only when the count is positive, no marker has been shown and the row's mid
     * equals lastMessageId; otherwise, while pendingNewMessage is set, the group is hidden. After
     * the marker shows, pendingNewMessage is null and later binds leave groups alone, so
     * onViewRecycled must hide them. Example: newMessCount 3 and lastMessageId 42 show the
     * formatted count once, on the row with mid 42.
     */
    private fun showNewMessageCount(
        currentMess: ESChatMessage,
        txtNewMessCount: TextView,
        viewGrp: Group
    ) {
        pendingNewMessage?.let {
            if (it.newMessCount > 0 && !newMessageCountReset && currentMess.mid == it.lastMessageId) {
                ViewUtils.show(viewGrp)
                newMessageCountReset = true
                Debugger.i("MESTHADR", "resetNewMessageCount")
                pendingNewMessage = null
                txtNewMessCount.text = String.format(context.getString(R.string.new_messages), it.newMessCount)

            } else ViewUtils.gone(viewGrp)
        }
    }

    @Synchronized
    fun indexOfThread(lastThreadId: Long?): Int {
        return messages.indexOfFirst { it.mid == lastThreadId }
    }

    /**
     * Changes visibility only when the group exists and is visible.
     */
    private fun hideGroupIfVisible(resId: Int, holder: RecyclerView.ViewHolder) {
        val grp = holder.itemView.findViewById<Group>(resId)
        if (grp != null && grp.visibility == View.VISIBLE) {
            ViewUtils.gone(grp)
        }
    }

    @Synchronized
    fun getMessage(position: Int): ESChatMessage? {
        return if (position >= 0 && position < messages.size) {
            messages[position]
        } else null
    }

}
