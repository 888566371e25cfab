/*
 * Runs a chat conversation screen: a message list, a compose field with image attachments that can
 * be cropped, a send button and a jump-to-bottom icon. Events on offTabViewModel choose the thread
 * (a conversation, a group or a contact list), MessageComposeViewModel loads it, and observer
 * classes bound to the view lifecycle pass the results back into this fragment. Insertions into
 * MessageThreadAdapter reach adapterObserver, which scrolls to the first unread message, the last
 * seen one or the bottom. That observer, the scroll listener and the jump icon share the flags
 * userAtBottom, scrollPending, isScrollingToPosition and jumpToBottomRequested, plus scrollState.
 * onCreateView must build the binding before onViewCreated wires views, adapters and observers;
 * onPause saves the last seen message and onDestroyView undoes the wiring and resets the flags.
 */
package com.milalia.eptt.android.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.messaging.JumpIconState
import com.milalia.eptt.android.util.ext.addAndAddToBackstack
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.util.messaging.MessagingDestination
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.MessageComposeViewModel
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.core.common.GroupList
import com.milalia.eptt.jcommon.Debugger
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.theartofdev.edmodo.cropper.CropImageOptions
import com.theartofdev.edmodo.cropper.CropImageView
import java.util.ArrayList
import javax.inject.Inject
import app.chat.adapter.ImageAttachmentAdapter
import app.chat.adapter.MessageThreadAdapter
import app.chat.adapter.ThreadListener
import app.drawer.dsl.ViewUtils
import app.chat.ESChatMessage
import app.chat.MessageListenerAdapter
import app.base.RecordState
import app.ui.listeners.ComposeSendClickListener
import app.ui.listeners.KeyboardEventObserver
import app.ui.listeners.InCallMessageObserver
import app.ui.listeners.MessageFlowObserver
import app.ui.listeners.MessageReceiverObserver
import app.ui.listeners.MessageStateObserver
import app.ui.listeners.MessagingTitleObserver
import app.ui.listeners.NoOpClickListener
import app.ui.listeners.ParticipantsObserver
import app.ui.listeners.SendButtonTextWatcher
import app.ui.listeners.UnreadMessageObserver
import app.ui.binding.MessageComposeBinding
import app.call.ConnectionFacade
import app.call.ListenerUseCase
import app.call.MessageUseCase
import app.call.ValueChannel
import app.messaging.model.ConversationThread
import app.messaging.model.InCallMessagingEvent
import app.messaging.model.MessagingBackingOutEvent
import app.messaging.model.MessagingEvent
import app.messaging.model.Placeholder
import app.messaging.model.UnOpenedMessage
import app.time.format.PermissionChecker
import app.util.events.EventObserver
import app.viewmodel.ConversationUiViewModel

/**
 * Implements the click, thread, image-picker, attachment and refresh listener interfaces itself,
 * so the views and adapters wired in onViewCreated call straight back into this instance.
 */
class MessageComposeFragment :
    BaseFragment(ViewState.ComposeViewState.INSTANCE),
    View.OnClickListener,
    ThreadListener,
    ImagePickerFragment.ImageSelectionListener,
    ImageAttachmentAdapter.ImageAttachmentListener,
    SwipeRefreshLayout.OnRefreshListener {

    companion object {
        const val NO_FLAG = 0
    }

    /**
     * Injected collaborators; four of them are passed to MessageThreadAdapter in onViewCreated, so
     * injection must be done before the view is created.
     */
    @Inject
    lateinit var dateFor: PermissionChecker

    @Inject
    lateinit var messUsc: MessageUseCase

    @Inject
    lateinit var listenerUseCase: ListenerUseCase

    @Inject
    lateinit var commUsc: ConnectionFacade

    @Inject
    lateinit var convThrdUsc: ValueChannel

    @Inject
    lateinit var messServiceApi: MessageListenerAdapter

    lateinit var threadAdapter: MessageThreadAdapter
    lateinit var composeBinding: MessageComposeBinding
    lateinit var messageList: RecyclerView
    lateinit var scrollToBottom: ImageView
    lateinit var emptyConversation: Group
    lateinit var scrollToBottomVisibilty: Group
    lateinit var attachImage: ImageView
    lateinit var messComposeEdt: TextInputEditText
    lateinit var imageAttachmentView: Group
    lateinit var sendMessBtn: ImageView
    lateinit var pullToRefresh: SwipeRefreshLayout
    lateinit var txtPullToLoadPrevious: TextView
    /**
     * A value of -1 means no last seen message; destination events set it from the thread, and
     * adapterObserver scrolls to it only while scrollState is null.
     */
    var lastSeenMessageId: Long = -1L

    var scrollPending: Boolean = false
    var isScrollingToPosition: Boolean = false
    var jumpToBottomRequested: Boolean = false
    var userAtBottom: Boolean = false
    /**
     * When non-null, supplies the unread count, first new message id and last message id used by
     * adapterObserver and the jump icon.
     */
    var scrollState: UnOpenedMessage? = null
    var hasUnOpenedMess: Boolean = false
    /**
     * Image sent to the crop screen by onRemove; onActivityResult swaps it for the cropped result.
     */
    var pendingImageUri: Uri? = null

    lateinit var messagesLayoutManager: LinearLayoutManager

    /**
     * Built on first access, which needs an attached context; onViewCreated sets its listener, so
     * that is where it is first used. The count callback shows the attachment group only while at
     * least one image is attached.
     */
    val imagesAdapter: ImageAttachmentAdapter by lazy {
        ImageAttachmentAdapter(
            { count ->
                ViewUtils.setVisible(imageAttachmentView, count > 0)
            },
            requireContext()
        )
    }

    val viewModel: MessageComposeViewModel by viewModels { eschatViewModelFactory }

    val stateViewModel: ConversationUiViewModel by viewModels { eschatViewModelFactory }

    val tabViewModel: TabViewModel by activityViewModels { eschatViewModelFactory }

    /**
     * Updated by each destination, group or contact event, and sent with the backing-out event on
     * back press.
     */
    var messagingDestination = MessagingDestination.CONTACT_LIST

    /**
     * Enabled from the start; it publishes a backing-out event with the current destination before
     * popping, so observers of that event see where the user came from.
     */
    val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            offTabViewModel.messagingBackingOutEvent.value = MessagingBackingOutEvent(messagingDestination, true)
            requireActivity().popFragmentAndNavBack()
        }
    }

    /**
     * Runs on every insertion into the thread adapter while registered by
     * updateMessagingObservers(add = true).
     */
    val adapterObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            val state = scrollState
            if (state != null) {
                val unreadCount = state.newMessCount
                // With unread messages and no scroll under way, jumps to the first new message.
                // Once scrollToPosition has set isScrollingToPosition, later insertions only
                // refresh the icon while the user is away from the bottom. At the bottom they
                // follow the last message and clear the unread count.
                if (unreadCount >= 1 && !isScrollingToPosition) {
                    scrollToMessage(state.firstNewMessId)
                    updateScrollToBottomIcon()
                } else if (unreadCount >= 1 && !userAtBottom) {
                    updateScrollToBottomIcon()
                } else if (unreadCount >= 1 && userAtBottom) {
                    scrollToMessage(state.lastMessageId)
                    scrollPending = false
                    scrollState?.newMessCount = 0
                }
            } else if (lastSeenMessageId != -1L && !isScrollingToPosition && state == null) {
                Debugger.i("MCF", " takeUserToLastSeen : taking user to last seen pos")
                scrollToMessage(lastSeenMessageId)
            }
        }
    }

    /**
     * Combines endless loading of older messages with tracking of whether the user sits at the
     * bottom of the list.
     */
    val scrollListener = object : RecyclerView.OnScrollListener() {
        var previousTotal = 0
        var loading = true
        var firstVisibleItem = 0
        var visibleItemCount = 0
        var totalItemCount = 0

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Once scrolling stops at the bottom, a pending jump is treated as done and the unread
            // count is cleared.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (scrollPending && userAtBottom) {
                    scrollPending = false
                    scrollState?.newMessCount = 0
                }
            }
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            // Refreshed on every scroll event; canScrollVertically(1) is false only when no more
            // content lies below.
            userAtBottom = !rv.canScrollVertically(1)
            // Only scrolls with dy above 10 are checked for paging, so small drags never ask for
            // more messages.
            if (dy > 10) {
                visibleItemCount = rv.childCount
                totalItemCount = messagesLayoutManager.itemCount
                firstVisibleItem = messagesLayoutManager.findFirstVisibleItemPosition()
                // Starts with loading true and previousTotal 0. The first check with items clears
                // loading and records the total, and loading stays off until the item count grows
                // past that total. For example, with 50 items, 8 visible and the first at 33, 50 -
                // 8 = 42 <= 43, so a load is requested.
                if (loading && totalItemCount > previousTotal) {
                    loading = false
                    previousTotal = totalItemCount
                }
                // Asks for more messages once the end of the list comes within ten items
                if (!loading && totalItemCount - visibleItemCount <= firstVisibleItem + 10) {
                    // Reads the adapter's message list under the adapter's own lock, the same lock
                    // onPause uses.
                    val lastMessage = synchronized(threadAdapter) {
                        threadAdapter.messages.lastOrNull()
                    }
                    viewModel.loadMoreMessages(lastMessage)
                    loading = true
                }
            } else if (dy < 0 && !rv.canScrollVertically(-1)) {
                onRefresh()
            }
            updateScrollToBottomIcon()
        }
    }

    /**
     * Handles the crop screen started by onRemove with request code 203.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 203) {
            val result: CropImage.ActivityResult? =
                data?.getParcelableExtra<CropImage.ActivityResult>("CROP_IMAGE_EXTRA_RESULT")
            // -1 is Activity.RESULT_OK. Any other code is ignored, except 204, which shows the
            // cropping error.
            if (resultCode != -1) {
                if (resultCode == 204) {
                    showMessage(getString(R.string.error_cropping_image))
                    Debugger.i("MCF", " error cropping image " + result!!.error)
                }
            } else {
                // The edited image is removed from its place and the cropped one appended to the
                // end of the list. Nothing changes if the original is no longer attached.
                val uri = pendingImageUri
                if (uri != null) {
                    val index = imagesAdapter.images.indexOf(uri)
                    if (index != -1) {
                        imagesAdapter.removeImage(index)
                        ViewUtils.setVisible(imageAttachmentView, true)
                        imagesAdapter.images.add(result!!.uri)
                    }
                }
            }
        }
    }

    /**
     * Passing the fragment as lifecycle owner ties the back callback to this fragment's lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            backPressedCallback
        )
    }

    override fun onRefresh() {
        viewModel.loadPreviousMessages()
    }

    /**
     * An empty selection keeps the current attachments; otherwise the list is replaced by a copy
     * of the selection.
     */
    override fun onImagesSelected(uris: List<Uri>) {
        if (uris.isNotEmpty()) {
            ViewUtils.setVisible(imageAttachmentView, true)
            imagesAdapter.apply {
                images = ArrayList<Uri>().apply { addAll(uris) }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Debugger.i("MCF", "onCreateView : called in Message Compose Fragment")
        val binding: MessageComposeBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_message_compose,
            container,
            false
        )
        // The binding gets the view model here, before onViewCreated reads its views.
        binding.setModel(viewModel)
        this.composeBinding = binding

        return composeBinding.root
    }

    /**
     * A null image is ignored. The image reference is published on textEvents, and the current
     * ViewImageFragment in the container is reused when present.
     */
    override fun onMessageClicked(image: String?) {
        image?.let {
            offTabViewModel.textEvents.value = it
            val activity = requireActivity()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            activity.addAndAddToBackstack((fragment as? ViewImageFragment) ?: ViewImageFragment(), "view_image")
        }
    }

    /**
     * Undoes what onViewCreated set up and returns the scroll flags to their initial values, so a
     * recreated view starts without stale scroll state.
     */
    override fun onDestroyView() {
        Debugger.i("MCF", "onDestroyView")
        super.onDestroyView()
        // Pairs with addListeners in onViewCreated.
        listenerUseCase.removeListeners(messServiceApi)
        threadAdapter.also {
            it.isActive = false
            it.currentThread = null
        }
        updateMessagingObservers(add = false)
        scrollState = null
        isScrollingToPosition = false
        userAtBottom = false
        scrollPending = false
        lastSeenMessageId = -1L
        viewModel.resetState()
    }

    /**
     * Despite its name, opens the clicked attachment in the crop screen and remembers it so
     * onActivityResult can replace it.
     */
    override fun onRemove(clickedImage: Uri) {
        pendingImageUri = clickedImage
        CropImageOptions().apply {
            guidelines = CropImageView.Guidelines.ON
            // The crop window is fixed to a 1920 by 1080 aspect ratio.
            aspectRatioX = 1920
            aspectRatioY = 1080
            fixAspectRatio = true
            cropShape = CropImageView.CropShape.RECTANGLE
            activityTitle = getString(R.string.edit_image)
            cropMenuCropButtonIcon = R.drawable.ic_done_green
        }.also {
            val context = requireContext()
            // Options are validated before they go into the intent bundle.
            it.validate()
            val intent = Intent()
            intent.setClass(context, CropImageActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelable("CROP_IMAGE_EXTRA_SOURCE", clickedImage)
            bundle.putParcelable("CROP_IMAGE_EXTRA_OPTIONS", it)
            intent.putExtra("CROP_IMAGE_EXTRA_BUNDLE", bundle)
            // The result comes back through onActivityResult under request code 203.
            startActivityForResult(intent, 203)
        }
    }

    /**
     * Stores a reading position so the thread can reopen there.
     */
    override fun onPause() {
        super.onPause()
        var lastSeenMessage: ESChatMessage? = null
        // Triple order is last visible index, first visible index, and whether the list is at its
        // top.
        val (lastVisiblePos, firstVisiblePos, userAtTop) = messageList.run {
            val layoutManager = layoutManager as LinearLayoutManager
            val lastIndex = layoutManager.findLastVisibleItemPosition()
            val firstIndex = layoutManager.findFirstVisibleItemPosition()
            Triple(lastIndex, firstIndex, !canScrollVertically(-1))
        }

        when {
            /**
             * If the user is not at the top, the first visible message is taken as
             * the last seen one. At the top of the list the first message of the
             * adapter is used instead.
             */
            firstVisiblePos > 0 && lastVisiblePos != RecyclerView.NO_POSITION -> {
                lastSeenMessage = threadAdapter.getMessage(firstVisiblePos)
            }

            firstVisiblePos == 0 && userAtTop &&
                    lastVisiblePos != RecyclerView.NO_POSITION -> {
                lastSeenMessage = synchronized(threadAdapter) {
                    threadAdapter.messages.firstOrNull()
                }
            }
        }

        // When neither case matches, such as item 0 partly scrolled away or no visible item,
        // nothing is saved and the state is only logged.
        when (lastSeenMessage) {
            null -> Debugger.i(
                "MCF",
                " cant save last seen mess   userAtBottom    = $userAtBottom " +
                        " userAtTop       = $userAtTop   " + " lastVisiblePos  = $lastVisiblePos "
            )

            else -> {
                Debugger.i(
                    "MCF",
                    " got a last seen mess pos"
                )
                viewModel.saveLastSeenMessage(lastSeenMessage)
            }
        }
    }

    /**
     * Order matters: the adapter is created before updateMessagingObservers(add = true), which
     * does nothing on an uninitialised adapter.
     */
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        listenerUseCase.addListeners(messServiceApi)
        val binding = composeBinding
        messageList = binding.rvMessages
        scrollToBottom = binding.imvScrollToBottom
        sendMessBtn = binding.imvSend
        emptyConversation = binding.emptyConversationGroup
        scrollToBottomVisibilty = binding.newMessageIconViewGroup
        attachImage = binding.ivAttach
        messComposeEdt = binding.edtMessageCompose
        imageAttachmentView = binding.imageAttachmentGroup
        pullToRefresh = binding.swipeRefresh
        txtPullToLoadPrevious = binding.txtLoadMore

        (requireActivity() as AppCompatActivity).apply {
            setSupportActionBar(composeBinding.toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            composeBinding.toolbar.setNavigationOnClickListener(
                ComposeSendClickListener(
                    this,
                    this@MessageComposeFragment
                )
            )
        }

        // Stable ids let the list keep item identity across updates.
        this.threadAdapter = MessageThreadAdapter(commUsc, requireContext(), dateFor, messUsc, convThrdUsc).apply { setHasStableIds(true) }
        this.messagesLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)

        messageList.also {
            it.layoutManager = messagesLayoutManager
            it.itemAnimator = null
            (it.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
            it.adapter = threadAdapter
            // Paging and bottom tracking start once the adapter is attached.
            it.addOnScrollListener(scrollListener)
        }

        // Pull-to-refresh starts off, with its hint hidden, until something enables it.
        setPullToRefreshEnabled(false)

        scrollToBottom.setOnClickListener(this)
        sendMessBtn.setOnClickListener(this)
        attachImage.setOnClickListener(this)
        threadAdapter.threadAdapterLis = this
        imagesAdapter.listener = this
        imageAttachmentView.setOnClickListener(this)

        pullToRefresh.setOnRefreshListener(this)
        updateMessagingObservers(add = true)

        viewModel.messagesLiveData.observe(viewLifecycleOwner, MessageFlowObserver(this))

        // Each event type casts its data to the type it expects, so data of another type throws
        // ClassCastException.
        with(offTabViewModel) {
            destinationEvents.observe(viewLifecycleOwner, EventObserver<MessagingEvent<*>> { messEvent ->
                messagingDestination = messEvent.destination
                // Seeds lastSeenMessageId before the thread loads, so adapterObserver can restore
                // the position on insertion.
                val thread = messEvent.data as ConversationThread
                lastSeenMessageId = thread.lastSeenMid
                Debugger.i(
                    "MCF",
                    "observeMessagingThreadId : messThreadId = ${thread.message.cxtInfo.lastSeen}" +
                            " fullMessCount = ${thread.threadSize} " +
                            " newMessCount = ${thread.unOpenedCount}" +
                            " firstMessIdInConv = ${thread.firstMessIdInCov} " +
                            " lastSeenMid = $lastSeenMessageId"
                )
                stateViewModel.setThreadTitle(thread.message)
                viewModel.setUpMessageThread(thread)
            })
            // A group event sets the title and starts a thread fetched from the message use case.
            groupEvents.observe(viewLifecycleOwner, EventObserver<MessagingEvent<*>> { groupEvent ->
                messagingDestination = groupEvent.destination
                stateViewModel.setGroupTitle(groupEvent.data as GroupList.Entry)
                viewModel.initGroupMessageThread(messUsc.getGroupThread(groupEvent.data as GroupList.Entry))
            })
            // The destination is always set to CONTACT_LIST after the names and ad hoc thread are
            // set up.
            contactEvents.observe(viewLifecycleOwner, EventObserver<MessagingEvent<*>> { contacts ->
                @Suppress("UNCHECKED_CAST")
                stateViewModel.updateMessagingNames(contacts.data as ArrayList<ContactList.Entry>)
                @Suppress("UNCHECKED_CAST")
                viewModel.initAdhocMessageThread(contacts.data as ArrayList<ContactList.Entry>)
                messagingDestination = MessagingDestination.CONTACT_LIST
            })
        }

        // All observers are bound to viewLifecycleOwner, so they stop when the view is destroyed.
        stateViewModel.stateLiveData.observe(viewLifecycleOwner, MessagingTitleObserver(this))
        viewModel.composeStateLiveData.observe(viewLifecycleOwner, MessageStateObserver(this))
        viewModel.unOpenedMessLiveData.observe(viewLifecycleOwner, UnreadMessageObserver(this))

        with(offTabViewModel) {
            receiverEvents.observe(viewLifecycleOwner, MessageReceiverObserver(this@MessageComposeFragment))
            participantEvents.observe(viewLifecycleOwner, ParticipantsObserver(this@MessageComposeFragment))
            messageEvents.observe(viewLifecycleOwner, KeyboardEventObserver(this@MessageComposeFragment))
        }

        // Attachments scroll horizontally under the compose field.
        composeBinding.rvAttachedImages.apply {
            adapter = imagesAdapter
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        }

        // The watcher gets the whole binding, so typing can update the send button.
        composeBinding.edtMessageCompose.addTextChangedListener(SendButtonTextWatcher(composeBinding))
        offTabViewModel.talkBurstEvents.observe(viewLifecycleOwner, InCallMessageObserver(this))
    }

    /**
     * Does nothing when the adapter has not yet been created.
     */
    fun updateMessagingObservers(add: Boolean) {
        if (::threadAdapter.isInitialized) {
            threadAdapter.also {
                when {
                    add -> { it.registerAdapterDataObserver(adapterObserver) }
                    else -> { it.unregisterAdapterDataObserver(adapterObserver) }
                }
            }
        }
    }

    /**
     * Smooth-scrolls to the last index; an empty list is left alone.
     */
    fun scrollToBottom() {
        if (threadAdapter.itemCount > 0) messageList.smoothScrollToPosition(
            threadAdapter.itemCount - 1
        )
    }

    /**
     * A position of 0 or less means no scroll, so a message at index 0 is never a target.
     */
    fun scrollToMessage(messageId: Long) {
        val position = threadAdapter.indexOfThread(messageId)
        if (position > 0) scrollToPosition(position)
    }

    /**
     * The scroll is posted to run after pending layout, with the target 10 pixels from the top.
     * The flag is set at once and only onDestroyView clears it.
     */
    fun scrollToPosition(position: Int) {
        messageList.post {
            (messageList.layoutManager as LinearLayoutManager)
                .scrollToPositionWithOffset(position, 10)
        }
        isScrollingToPosition = true
    }

    /**
     * Also stops any running refresh spinner and shows the hint only while enabled.
     */
    fun setPullToRefreshEnabled(enable: Boolean) {
        pullToRefresh.isEnabled = enable
        pullToRefresh.isRefreshing = false
        ViewUtils.setVisible(txtPullToLoadPrevious, enable)
    }

    /**
     * The icon shows only while a jump is pending and the user is away from the bottom.
     */
    fun updateScrollToBottomIcon() {
        val scrollIcon = when {
            scrollPending && !userAtBottom -> JumpIconState.SHOW
            else -> JumpIconState.HIDDEN
        }

        Debugger.i("MCF", "toggleNewMessIcon : final verdict is $scrollIcon")
        scrollToBottomVisibilty.also {
            when (scrollIcon) {
                JumpIconState.SHOW -> ViewUtils.show(it)
                else -> ViewUtils.gone(it)
            }
        }
    }

    /**
     * One click handler for the jump icon, send button and attach icon.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.imvScrollToBottom -> {
                when (scrollState) {
                    null -> scrollToBottom()
                    else -> {
                        val scrollStateBottom = scrollState!!.lastMessageId
                        // jumpToBottom is false only while a scroll is under way and the user is
                        // at the bottom, nothing is pending, or a jump was already requested. For
                        // example, a first tap with a jump pending, away from the bottom, scrolls
                        // to lastMessageId and sets jumpToBottomRequested. A second tap during
                        // that scroll takes the else branch.
                        val jumpToBottom = when {
                            (userAtBottom || !scrollPending || jumpToBottomRequested)
                                    && isScrollingToPosition -> false
                            else -> true
                        }
                        when {
                            jumpToBottom -> {
                                jumpToBottomRequested = true
                                scrollToMessage(scrollStateBottom)
                                updateScrollToBottomIcon()
                            }

                            else -> {
                                // && binds tighter than ||, so isScrollingToPosition alone is
                                // enough to clear the request and smooth-scroll to the end.
                                if (!userAtBottom && scrollPending && jumpToBottomRequested || isScrollingToPosition) {
                                    jumpToBottomRequested = false
                                    scrollToBottom()
                                }
                            }
                        }
                    }
                }
            }

            R.id.imvSend -> {
                val messageText = composeBinding.edtMessageCompose.text.toString()
                // An empty attachment list becomes null.
                val imagesToUpload = imagesAdapter.let {
                    when {
                        it.images.isNotEmpty() -> it.images
                        else -> null
                    }
                }

                when {
                    // A message with no text and no images only shows a snackbar whose dismiss
                    // action does nothing.
                    messageText.isEmpty() &&
                            (imagesToUpload == null || imagesToUpload.isEmpty()) -> {
                        Snackbar.make(
                            composeBinding.root,
                            getString(R.string.empty_compose_text),
                            Snackbar.LENGTH_SHORT
                        ).also { snackbar ->
                            snackbar.setAction(
                                getString(R.string.dismiss),
                                NoOpClickListener.instance
                            )
                            snackbar.show()
                        }
                    }

                    else -> {
                        // Text may be empty when images are attached.
                        viewModel.processMessageEvent(messageText, imagesToUpload)
                    }
                }
            }

            // The picker opens as a bottom sheet in the child fragment manager. Chosen images come
            // back through onImagesSelected, which this fragment implements as
            // ImageSelectionListener.
            R.id.ivAttach -> {
                val bottomSheetFragment = ImagePickerFragment().also { fragment ->
                    Bundle().also {
                        it.putInt("peekHeight", R.dimen.peekHeight)
                    }
                }
                bottomSheetFragment.show(childFragmentManager, null)
            }
        }
    }

    /**
     * Refreshes the messaging tab icon, then publishes the opened message. Its flag is true only
     * for positions above 0.
     */
    override fun onMessageOpened(
        contextInfo: RecordState,
        position: Int
    ) {
        Debugger.i("MCF", "messageRead : message has been read $position")
        tabViewModel.updateMessagingIcon()
        offTabViewModel.selectedMessageLiveData.value = InCallMessagingEvent(
            contextInfo,
            position > 0
        )
        // Sets statusEvents to Placeholder after the selection event.
        offTabViewModel.statusEvents.value = Placeholder.INSTANCE
    }
}
