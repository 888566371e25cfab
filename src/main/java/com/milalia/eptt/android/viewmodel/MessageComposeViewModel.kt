/*
 * Backs a conversation screen with compose and paging. Repository message, UI-state and unopened
 * flows are exposed as LiveData, with message text stripped of HTML. A thread is opened by making
 * its id active and choosing a load position from its unopened count or last-seen position. Each
 * initial, next or previous page load replaces conversationState, and the next paging call reads
 * its keys. Outgoing text is turned into HTML and sent with any images to activeThreadId, so a
 * thread must be made active first. Adhoc threads are looked up, or created, by their member ids.
 */
package com.milalia.eptt.android.viewmodel

import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.SpannableString
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.liveData
import app.base.CallIdentity
import app.call.ConnectionFacade
import app.call.MessageUseCase
import app.call.ValueChannel
import app.chat.ContactResolver
import app.chat.ConvLoadParam
import app.chat.ConvLoadResult
import app.chat.ESChatMessage
import app.chat.ESChatOutGoingMessage
import app.chat.LoadMoreMessage
import app.chat.MessPagingConfig
import app.chat.PreviousMessageLoad
import app.chat.ShowState
import app.dispatch.DispatcherProvider
import app.messaging.model.ConversationThread
import app.messaging.model.HtmlText
import app.messaging.model.UnOpenedMessage
import app.tunables.TunableConfig
import com.milalia.eptt.android.images.SendImageHelper
import com.milalia.eptt.android.images.processMultipleImages
import com.milalia.eptt.android.messaging.MessageConfig
import com.milalia.eptt.android.messaging.MessageRepo
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.collectLatest
import kotlin.coroutines.CoroutineContext

private const val TAG = "MCVM"

class MessageComposeViewModel(
    commonUseCase: ConnectionFacade,
    dispatcher: DispatcherProvider,
    messUsc: MessageUseCase,
    messContactUsc: ContactResolver,
    convThreadUsc: ValueChannel,
    messRepo: MessageRepo,
    private val sendImageHelper: SendImageHelper,
    uiTunable: TunableConfig

) : ViewModel(), CoroutineScope {

    /**
     * Each read builds a new SupervisorJob, so coroutines launched here share no parent job and a
     * failure in one does not cancel another.
     */
    override val coroutineContext: CoroutineContext get() = SupervisorJob() + dispatchers.main()

    private val dispatchers = dispatcher

    private val adhocThreadUsc = messUsc

    @JvmField
    val messageContactUsc = messContactUsc

    private val conversationThreadUsc  = convThreadUsc

    private val messageRepo = messRepo

    /**
     * Starts with -1 values and is replaced each time buildThreadParams runs.
     */
    private var threadParams = ConvLoadParam(-1L, -1, -1)

    /**
     * Starts with -1 and false values. Every initial, more or previous load replaces it, and the
     * paging methods read their positions and keys from it.
     */
    var conversationState = ConvLoadResult(-1L, -1, -1L, -1L, -1, -1, false, false)

    /**
     * The tunable range gives the page size and the maximum page size.
     */
    private val uiTunableParams = MessPagingConfig(uiTunable.range.pageSize, uiTunable.range.maxPageSize)

    /**
     * Set by buildThreadParams when a thread opens past its start, and reset to 0 by resetState.
     */
    var messageStartPos = 0

    /* Thread based view store */
    var activeThreadId: Long = 0L

    /**
     * True only while a loadMoreMessages coroutine is waiting on the repository.
     */
    var isLoadingMore = false

    /**
     * Public so callers can set it; loadPreviousMessages hands it to the repository with the
     * previous-page request.
     */
    var lastMessageKey = -1L

    /**
     * Taken from the connection configuration in init; stays null if there is no configuration,
     * and is then not added to adhoc members.
     */
    private var currentUserId: Int? = -1

    /**
     * Rebuilt from scratch on each initAdhocMessageThread call.
     */
    private var adhocContactIds = ArrayList<Int>()

    /**
     * Filled by processRemainingImages on a multi-image send and passed to the repository with the
     * outgoing message.
     */
    private var processedImageUrls = ArrayList<String>()

    /**
     * NORMAL for text or a single image, MULTI when more than one image is sent.
     */
    private var messageConfig = MessageConfig.NORMAL

    /* For the threadMess view */

    val messagesLiveData: LiveData<List<ESChatMessage>> = messRepo.messagesFlow.map { messages ->
        messages.map { message ->
            ESChatMessage(
                message.mid,
                message.opened,
                message.received,
                message.total,
                message.timestamp.time,
                message.status,
                message.type,
                HtmlText.stripHtmlTrimmed(message.summary),
                HtmlText.stripHtmlTrimmed(message.label),
                message.detail ?: " ",
                message.sender.uid,
                message.sender,
                message.payload
            )
        }
    }.asLiveData(dispatcher.defaultDispatcher())

    /**
     * Re-emits each repository UI state while the LiveData is observed, including the ShowError
     * values sent by emitComposeState.
     */
    val composeStateLiveData: LiveData<ShowState> =
        liveData {
            messageRepo.uiState.collectLatest {
                Debugger.i(TAG, " view state live data is $it")
                emit(it)
            }
        }

    val unOpenedMessLiveData: LiveData<UnOpenedMessage> =
        liveData {
            messageRepo.unOpenedFlow.collectLatest {
                Debugger.i(TAG, " unOpened mess from repo $it")
                emit(it)
            }
        }

    init {

        Debugger.i(TAG, " ComposeMessageViewModel : initialized ")

        currentUserId = commonUseCase.getConfiguration()?.userId

    }


    /** An image path if an image is selected */
    var imagePath: String? = null


    /**
     * An empty list returns an empty result without calling the image helper.
     */
    suspend fun processRemainingImages(images : ArrayList<Uri>) : ArrayList<String>{
        if(images.isEmpty()){
            return ArrayList()
        }
        Debugger.i(TAG, "processRemainingImages : processing the remaining images")
        return processMultipleImages(sendImageHelper, images)
    }

    /**
     * Clears paging position, the active thread and the shown messages before another thread is
     * opened.
     */
    @Synchronized
    fun resetState() {
        messageStartPos = 0
        activeThreadId = -1
        (messagesLiveData as MutableLiveData).value = emptyList()
        composeStateLiveData.let {
            (it as MutableLiveData).value = ShowState.ShowComposeState(false)
        }
    }

    /**
     * An id of -1 is ignored, leaving the current thread and its messages in place.
     */
    fun setActiveThread(id: Long) {
        if (id != -1L) {
            resetState() // reset the message state
            activeThreadId = id
            // Locks on messageRepo while changing contextId, so code that synchronizes on the
            // repository sees the switch as a single step.
            synchronized(messageRepo) {
                Debugger.i("MESSREPO", "setActiveThread : setting threadId as $id")
                messageRepo.contextId = id
            }
        }
    }


    override fun onCleared() {
        Debugger.i(TAG, " onCleared : clear the compose VM ")
    }

    /**
     * Picks where to start loading. With pageSize 20, threadSize 50 and 5 unopened, the start is
     * 50-5-10=35, ten messages before the first unopened. With none unopened and lastSeenMessPos
     * 30, it is 30-10=20. Otherwise it starts at 0.
     */
    @Synchronized
    fun buildThreadParams(thread: ConversationThread) : ConvLoadParam {
        Debugger.i(TAG, " conversationParams : decompose thread is $thread")
        // The conversation id is thread.message.cxtInfo.lastSeen, the same value
        // setUpMessageThread makes active.
        val convId = thread.message.cxtInfo.lastSeen
        val convLoadParams =
            when {
                thread.unOpenedCount > 0 && thread.threadSize > uiTunableParams.pageSize -> {
                    // you want more messages
                    Debugger.i(TAG, "adjusted mess start pos $messageStartPos ")
                    var nextPos = thread.threadSize - thread.unOpenedCount - 10
                    // Clamped so a thread with fewer than ten messages before the unopened ones
                    // starts at 0.
                    if (nextPos < 0) nextPos = 0
                    messageStartPos = nextPos
                    ConvLoadParam(convId, messageStartPos, thread.threadSize)
                }

                thread.lastSeenMessPos != -1 &&
                        thread.lastSeenMessPos > uiTunableParams.pageSize -> {
                    Debugger.i(TAG, "conversationParams : last seen mess pos Case A")
                    // you want just more beyond last seen
                    var nextPos = thread.lastSeenMessPos - 10
                    if (nextPos < 0) nextPos = 0
                    messageStartPos = nextPos
                    ConvLoadParam(convId, messageStartPos, thread.threadSize)
                }
                else -> {
                    Debugger.i(TAG, "conversationParams :  free fall for all  ")
                    // messageStartPos is left as it is, which is 0 after setUpMessageThread's
                    // reset.
                    ConvLoadParam(convId, 0, thread.threadSize)
                }
            }
        threadParams = convLoadParams
        return convLoadParams
    }

    fun emitComposeState(boolVal: Boolean) {
        // Sends ShowState.ShowError carrying the flag into the repository's UI state, which
        // reaches composeStateLiveData.
        messageRepo.emitUiState(ShowState.ShowError(boolVal))
    }

    @Synchronized
    fun getThreadConversation(threadParams: ConvLoadParam) {
        Debugger.i(TAG, " getThreadConversation : conv params $threadParams ")
        launch(dispatchers.main()) {
            conversationState = messageRepo.loadInitialConversation(threadParams)
            Debugger.i(TAG, "getThreadConversation : loadResult is " +
                    " nextMessKey = ${conversationState.nextMessKey} " +
                    " maxPageSize is = ${uiTunableParams.maxPageSize}" +
                    " itemsAfter  = ${conversationState.loadMoreItems} " +
                    " itemsBefore = ${conversationState.loadPrevItems} " +
                    " prevMessKey = ${conversationState.prevMessKey} ")
        }
    }

    /** Opens the conversation of the thread at the position its unopened or last seen messages give. */
    fun setUpMessageThread(thread: ConversationThread) {
        // Activating first runs resetState, so the old thread's messages are cleared before the
        // new params are built and loaded.
        setActiveThread(thread.message.cxtInfo.lastSeen)
        getThreadConversation(buildThreadParams(thread))
    }

    /** Remembers the message last seen in its conversation, where the conversation opens next time. */
    fun saveLastSeenMessage(message: ESChatMessage) {
        // Stores the message id under the conversation id from its cxtInfo.
        conversationThreadUsc.writeRange(message.cxtInfo.lastSeen, message.mid)
    }

    /**
     * Loads a group thread from position 0 without making it the active thread.
     */
    fun initGroupMessageThread(threadId: Long) {
        launch(dispatchers.main()) {
            conversationState = messageRepo.loadInitialConversation(ConvLoadParam(threadId, 0, 0))
            Debugger.i(TAG, "initGroupMessageThread : loadResult is " +
                    " nextMessKey = ${conversationState.nextMessKey} " +
                    " itemsAfter  = ${conversationState.loadMoreItems}" +
                    " prevMessKey = ${conversationState.prevMessKey} ")
        }
    }

    fun loadMoreMessages(lastMessage: ESChatMessage?) {
        Debugger.i(TAG, "loadMoreMessages : after mid ${lastMessage?.mid}")
        // The state is captured before launch, so the request uses the positions that were current
        // when this was called. lastMessage is only logged.
        conversationState.let { state ->
            launch(dispatchers.main()) {
                isLoadingMore = true
                conversationState = messageRepo.loadMoreMessages(
                    LoadMoreMessage(state.threadId, state.threadSize, state.nextLoadStartPos, state.loadMoreItems))
                isLoadingMore = false
            }
        }
    }

    fun loadPreviousMessages() {
        // Inside apply, threadId and nextPrevLoadPos are read from the captured state object.
        conversationState.apply {
            launch(dispatchers.main()) {
                conversationState = messageRepo.loadPrevMessages(
                    PreviousMessageLoad(threadId, lastMessageKey, nextPrevLoadPos))
                Debugger.i(TAG, "loadPreviousMessages : loadResult is " +
                        " itemsAfter  = ${conversationState.loadMoreItems} " +
                        " itemsBefore = ${conversationState.loadPrevItems}" +
                        " prevMessKey = ${conversationState.prevMessKey} ")
            }
        }
    }

    /**
     * The message goes to activeThreadId and is sent even when text and images are both null or
     * empty.
     */
    fun processMessageEvent(text: String?, images: ArrayList<Uri>?) {
        launch(dispatchers.main()) {
            val outgoing = CallIdentity()
            outgoing.id = activeThreadId
            if (!text.isNullOrEmpty()) {
                val spannable = SpannableString.valueOf(text)
                outgoing.note = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and later, each line of the text becomes its own HTML paragraph.
                    Html.toHtml(spannable, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
                } else {
                    Html.toHtml(spannable)
                }
                messageConfig = MessageConfig.NORMAL
            }
            if (!images.isNullOrEmpty()) {
                if (images.size == 1) {
                    messageConfig = MessageConfig.NORMAL
                    imagePath = sendImageHelper.processImage(images.first())
                    // If processing returns null, the label stays unset and the message goes
                    // without an inline image.
                    imagePath?.let { outgoing.label = it }
                } else {
                    // the first image is attached, the rest are uploaded separately
                    messageConfig = MessageConfig.MULTI
                    imagePath = sendImageHelper.processImage(images.first())
                    imagePath?.let { outgoing.label = it }
                    // The whole list is passed, including the first image already set as the
                    // label.
                    processedImageUrls = processRemainingImages(images)
                }
            }
            messageRepo.sendOutGoingMess(ESChatOutGoingMessage(outgoing, activeThreadId, messageConfig, processedImageUrls))
        }
    }

    @Synchronized
    fun initAdhocMessageThread(contacts: java.util.ArrayList<ContactList.Entry>) {
        Debugger.i(TAG, "initAdhocMessageThread : init adhoc threadMess ")
        adhocContactIds.clear()
        contacts.forEach { adhocContactIds.add(it.id) }
        if (!adhocContactIds.contains(currentUserId)) {
            currentUserId?.let {
                adhocContactIds.add(it)
            }
        }

        // A result of -1 means no existing adhoc thread has exactly this set of members.
        val adhocIndex = adhocThreadUsc.getIndexOfAdhoc(adhocContactIds)
        if (adhocIndex != -1L) {
            Debugger.i(TAG, "initAdhocMessageThread : pulling prev adhoc threadMess ")
            // found adhoc contacts
            setActiveThread(adhocIndex)
            // An existing thread is shown with a false flag and loaded from position 0.
            emitComposeState(false)

            launch(dispatchers.main()) {
                conversationState = messageRepo.loadInitialConversation(ConvLoadParam(adhocIndex, 0, 0))

                Debugger.i(TAG, "initAdhocMessageThread : loadResult is " +
                        " nextMessKey = ${conversationState.nextMessKey}" +
                        " itemsAfter  = ${conversationState.loadMoreItems} " +
                        " itemsBefore = ${conversationState.loadPrevItems}" +
                        " prevMessKey = ${conversationState.prevMessKey} ")
            }
        } else {
            // create an adhoc threadMess
            val newThreadId = adhocThreadUsc.createAdhoc(contacts.toTypedArray())
            // On a -1 result nothing is activated and no state is emitted.
            if (newThreadId != -1L) {
                Debugger.i(TAG, "initAdhocMessageThread : created a new contacts cxtId ")
                setActiveThread(newThreadId)
                emitComposeState(true)
            }
        }
    }


}
