/*
 * Shows the conversation list inside a parent tab fragment, bound to an injected adapter, a
 * context-menu presenter, a listener use case and a new-message icon manager. onCreateView
 * inflates the binding and takes TabViewModel from the parent fragment. onViewCreated then
 * attaches the adapter, LiveData observers and listeners; onDestroyView removes the listener and
 * icon callback again. The hasMessages flag, set from a tab position or cleared after bulk
 * actions, controls the mark-all-read menu item, while delete-all follows the current message
 * list. Destructive actions go through one yes/no confirmation dialog, and metadata is
 * re-requested from the view model on creation, resume and mark-as-read.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.snackbar.Snackbar
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.managers.NewMessageIconManager
import com.milalia.eptt.android.util.ext.navigateToComposeFragment
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.util.view.LinearLayoutManagerWithSmoothScroller
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.MessageListViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.jcommon.Debugger
import app.chat.adapter.MessageListListener
import app.chat.adapter.MessageListAdapter
import app.call.ListenerUseCase
import app.callpanel.receivers.MessageActionListener
import app.callpanel.receivers.MessageContextMenuPresenter
import app.dispatch.DispatcherProvider
import app.ui.binding.MessagesBinding
import app.drawer.dsl.TabSwitchListener
import app.drawer.dsl.ViewUtils
import app.chat.ESChatMessageMetaData
import app.ui.listeners.MessageListObserver
import app.ui.listeners.MessagesListStateObserver
import app.ui.listeners.MessagesReadObserver
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class MessagesListFragment :
    BaseFragment(ViewState.MessageViewState.INSTANCE),
    MessageListListener, MessageActionListener, CoroutineScope, TabSwitchListener {

    @Inject
    lateinit var messageListAdapter: MessageListAdapter

    @Inject
    lateinit var newMessageIconManager: NewMessageIconManager

    @Inject
    lateinit var menuHandler: MessageContextMenuPresenter

    @Inject
    lateinit var listenerUseCase: ListenerUseCase

    @Inject
    lateinit var dispatcher: DispatcherProvider

    /**
     * Only assigned when a parent fragment exists, so the fragment must be hosted in one:
     * onViewCreated and onResume read it unconditionally.
     */
    lateinit var tabViewModel: TabViewModel

    lateinit var messageBinding: MessagesBinding
        private set

    /**
     * Drives only the mark-all-read menu item; it is recomputed from a tab position, never from
     * the message list itself.
     */
    private var hasMessages = false

    val messageListVm: MessageListViewModel by viewModels { eschatViewModelFactory }
    /**
     * A shared observer object, added to listenerUseCase in onViewCreated and removed in
     * onDestroyView, so each view lifetime registers it exactly once.
     */
    private val messageListObserver = MessageListViewModel.MessageListObserver
    /**
     * Each read builds a fresh SupervisorJob on the io dispatcher, so every launch from this scope
     * gets its own independent parent job.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + dispatcher.io()

    companion object {
        const val DEFAULT_POSITION = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        messageBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.message_list_frag,
            container,
            false
        )
        // Scoping to the parent fragment lets sibling tabs share the same TabViewModel instance.
        parentFragment?.let {
            tabViewModel =
                ViewModelProvider(it, eschatViewModelFactory)
                    .get(TabViewModel::class.java)
        }
        return messageBinding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("MESFR", "onCreateOptionsMenu")
        inflater.inflate(R.menu.menu_messages, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Visibility is adjusted only while this fragment's view state is current (or isVisible holds),
        // so another tab's menu is left alone.
        if (isVisible || isCurrentViewState()) {
            // Both lookups tolerate a missing item, since the menu may not contain these ids.
            val markAllItem = menu.findItem(R.id.mark_all_read)
            markAllItem?.isVisible = hasMessages
            val deleteAllMessages = menu.findItem(R.id.delete_all_messages)
            // A null or empty message list hides delete-all.
            deleteAllMessages?.isVisible = messageListVm.messages.value?.isNotEmpty() ?: false
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // Set by the adapter on long press; data is null when no message was pressed.
        val mithrilMenuInfo = messageListAdapter.longPressedMessage
        // Only group 3 items with a pressed message are handled; anything else returns false so
        // other fragments' context handlers can take it.
        if (mithrilMenuInfo.data != null && item.groupId == 3) {
            Debugger.i("MESFR", "context menu selected in messages fragment")
            val menuHandler = menuHandler
            // Throws ClassCastException if the adapter stored data of another type.
            val messageMetaData = mithrilMenuInfo.data as ESChatMessageMetaData
            val adapterPos = mithrilMenuInfo.adapterPos
            when (item.itemId) {
                R.id.delete_message -> menuHandler.menuListener.deleteMessageItem(
                    messageMetaData,
                    adapterPos
                )
                R.id.mark_as_read -> menuHandler.menuListener.markAsRead(messageMetaData)
            }
            return true
        }
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.mark_all_read -> {
                // Notifications are cancelled first, then the view model marks everything read and
                // the menu is rebuilt with mark-all hidden before the toast.
                context?.let { ViewUtils.cancelNotification(it) }
                messageListVm.markAllAsRead()
                hasMessages = false
                invalidateOptionsMenuSafely()
                showMessage(getString(R.string.marking_all_read))
                return true
            }
            R.id.delete_all_messages -> {
                // Only the dialog is shown here; deletion runs on OK, but hasMessages is cleared
                // and the menu rebuilt at once, whatever the user answers.
                deleteMessagesOrConversation(
                    R.string.delete_all_title,
                    R.string.delete_all_text,
                    { messageListVm.deleteAllMessageThreads() },
                    "DELETE_ALL_MESSAGES"
                )
                hasMessages = false
                invalidateOptionsMenuSafely()
                return true
            }
            R.id.app_bar_search -> {
                showMessage(getString(R.string.searching_messages))
                return true
            }
            else -> return false
        }
    }

    override fun onMessageClick(messageMetaData: ESChatMessageMetaData) {
        // The thread is posted before navigating so the compose screen can read it from the shared
        // view model.
        offTabViewModel.postMessageThread(MessagingDestination.MESSAGE_LIST, messageMetaData)
        requireActivity().navigateToComposeFragment()
    }

    override fun markAsRead(message: ESChatMessageMetaData) {
        Debugger.i("MESFR", "markedAsRead : marked as read")
        // A lastSeen of -1 skips the whole update, including the menu refresh and metadata
        // re-emit.
        if (message.cxtInfo.lastSeen != -1L) {
            messageListVm.markAllContextMessAsRead(message.cxtInfo.lastSeen)
            updateMenuVisibility(tabViewModel.updateMessagingIcon())
            // Runs on the io dispatcher from coroutineContext, not on the lifecycle scope, so it
            // is not cancelled when the view goes away.
            launch {
                DEFAULT_POSITION
                messageListVm.emitMessageMetaData()
            }
        }
    }

    override fun deleteMessageItem(message: ESChatMessageMetaData, position: Int) {
        deleteMessagesOrConversation(
            R.string.delete_conversation_title,
            R.string.delete_conversation_text,
            {
                messageListVm.deleteMessageThread(message)
                // Locks the adapter so the size check and removal happen together. The bounds
                // check guards stale positions: position 5 with 3 messages left is ignored, though
                // the thread is still deleted in the view model.
                synchronized(messageListAdapter) {
                    if (position != -1 && position < messageListAdapter.messages.size) {
                        messageListAdapter.messages.removeAt(position)
                        messageListAdapter.notifyItemRemoved(position)
                    }
                }
                // Runs inside the dialog callback, so the snackbar appears only after OK.
                Snackbar.make(messageBinding.rootLayout, getString(R.string.conversation_deleted), Snackbar.LENGTH_SHORT)
                    .show()
            },
            "DELETE_CONVERSATION"
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Debugger.i("MESFR", " onViewCreated called in message list")
        listenerUseCase.addListener(messageListObserver)
        // Starts once the lifecycle reaches CREATED; onResume requests the same emission again.
        lifecycleScope.launchWhenCreated {
            val position = DEFAULT_POSITION
            messageListVm.emitMessageMetaData()
        }
        messageBinding.apply {
            // Registers this fragment as the list's context-menu creator; the same call is
            // repeated below.
            messagesList.setOnCreateContextMenuListener(this@MessagesListFragment)
            messagesList.layoutManager =
                LinearLayoutManagerWithSmoothScroller(messagesList.context)
            (messagesList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            messagesList.adapter = this@MessagesListFragment.messageListAdapter
        }
        // All three observers are bound to viewLifecycleOwner and detach when the view is
        // destroyed, unlike the listeners below.
        messageListVm.messages.observe(viewLifecycleOwner, MessageListObserver(this))
        messageListVm.viewState.observe(viewLifecycleOwner, MessagesListStateObserver(this))
        offTabViewModel.statusEvents.observe(viewLifecycleOwner, MessagesReadObserver(this))
        messageBinding.messagesList.setOnCreateContextMenuListener(this)
        // Routes context-menu actions back into markAsRead and deleteMessageItem of this fragment.
        menuHandler.menuListener = this
        messageListAdapter.messageClickListener = this
        // Added for each created view and removed in onDestroyView, keeping one entry per live
        // view.
        newMessageIconManager.callbacks.add(this)
        updateMenuVisibility(tabViewModel.updateMessagingIcon())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        listenerUseCase.removeListener(messageListObserver)
        newMessageIconManager.callbacks.remove(this)
    }

    fun updateMenuVisibility(tabPos: Int) {
        // Any positive position means messages exist: 0 gives false and hides mark-all, 2 gives
        // true and shows it.
        hasMessages = tabPos > 0
        invalidateOptionsMenuSafely()
    }

    override fun onResume() {
        super.onResume()
        // Sets the shared title each time this tab becomes active again.
        tabViewModel.title.value = getString(R.string.message_fragment)
        lifecycleScope.launchWhenResumed {
            val position = DEFAULT_POSITION
            messageListVm.emitMessageMetaData()
        }
        updateMenuVisibility(tabViewModel.updateMessagingIcon())
    }

    override fun onPause() {
        super.onPause()
        Debugger.i("MESFR", "onPause : called for the message list ")
    }

    /**
     * Same rule as updateMenuVisibility: a tabPos of 0 hides mark-all-read, anything above shows
     * it.
     */
    override fun onTabChanged(tabPos: Int) {
        hasMessages = tabPos > 0
        invalidateOptionsMenuSafely()
    }

    fun deleteMessagesOrConversation(
        title: Int, textResId: Int, positive: () -> Unit,
        dialogTitle: String
    ) {
        // The positive lambda runs only on OK; cancel does nothing, and dialogTitle is passed
        // through as the dialog's last argument.
        dialogFactory.showYesNoCancelDialog(
            getString(title),
            getString(textResId),
            getString(R.string.ok), { positive() },
            getString(R.string.cancel), { },
            dialogTitle
        )
    }
}
