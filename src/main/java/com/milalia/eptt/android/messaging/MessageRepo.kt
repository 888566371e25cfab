package com.milalia.eptt.android.messaging

import app.dispatch.DispatcherProvider
import client.android.app.core.messaging.InitialConvLoad
import client.android.app.core.messaging.LoadMoreParams
import client.android.app.core.messaging.MessEventListener
import client.android.app.core.messaging.MessServiceApi
import client.android.app.core.messaging.MessUiState
import app.chat.MessageDelivery
import app.chat.MessageUpdate
import app.chat.NewMessage
import com.milalia.eptt.core.common.OutgoingMessage
import client.android.app.core.messaging.PageConfig
import client.android.app.core.messaging.PagingState
import client.android.app.core.messaging.PrevMessLoad
import client.android.app.core.messaging.SentMessage
import client.android.app.core.model.FileMessage
import com.milalia.eptt.core.common.Message
import client.android.app.core.model.errors.SendErrors
import client.android.app.core.tunable.UiTunable
import client.android.app.core.ui.chat.UnOpenedMess
import client.android.app.core.usecase.ConvThreadUseCase
import app.call.MessageUseCase
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.util.messaging.PagingDirection
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class MessageRepo(
    serviceApi: MessServiceApi,
    private val messUsc: MessageUseCase,
    private val dispatcher: DispatcherProvider,
    private val convThreadUsc: ConvThreadUseCase,
    uiTunable: UiTunable
) : CoroutineScope, MessEventListener {

    private val pageConfig: PageConfig

    private val messagesFlow = MutableSharedFlow<List<Message>>()
    private val unOpenedFlow = MutableSharedFlow<UnOpenedMess>()
    private val stateFlow = MutableStateFlow<MessUiState>(MessUiState.Idle(false))

    val uiState: StateFlow<MessUiState> = stateFlow

    var contextId: Long = 0L
    var loadingPrev = false // set while a page of previous mess is being loaded
    private var messages: MutableList<Message> = ArrayList() // list where we add mess fetched from db.
    private var tempIds = ArrayList<Long>() // temp ids of sent mess still waiting to be confirmed
    private var pulledIds = ArrayList<Long>() // mids of all the mess we have pulled from db already
    /**
     * -1 marks paging fields that are not known before the first load.
     */
    var pagingState = PagingState(-1L, -1, -1L, -1L, -1, -1, false, false)

    init {
        val range = uiTunable.range
        pageConfig = PageConfig(
            pageSize = range.pageSize,
            maxPageSize = range.maxPageSize
        )
        Debugger.i(TAG, " getConversation  for thread")
        serviceApi.setMessEventListener(this)
    }

    /**
     * A new SupervisorJob is made on every access, so launched coroutines do not share a parent
     * and are not cancelled together.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + dispatcher.main()


    override fun onMessageSent(sentMessage: SentMessage) {
        Debugger.i(TAG, " messageSent : ")
        if (sentMessage.errorCode == 0) {
            // successfully sent the message
            val tmpId = sentMessage.tempId
            val mid = sentMessage.mid
            synchronized(this@MessageRepo) {
                Debugger.i(TAG, "messageSent : mess sent mid = $mid tempMid = $tmpId ")
                launch(dispatcher.main()) {
                    val message = messUsc.getMessage(mid)
                    // Confirmations for other conversations are ignored; the temp entry stays
                    // queued.
                    if (message != null && message.thread.contextId == contextId) {
                        if (tempIds.contains(tmpId)) {
                            // this was sent by us ...
                            val list = getMessages()
                            // The pending message is stored under its temp id as mid until the
                            // confirmed copy replaces it.
                            val pendingMessage = list.firstOrNull { it.mid == tmpId }
                            val idx = list.indexOf(pendingMessage) // message to remove...

                            if (idx < 0 || idx >= list.size) {
                                return@launch
                            }
                            tempIds.remove(tmpId)
                            // remove the "currently pending" message from the list and add the one we just sent
                            list.removeAll { it.mid == tmpId }
                            list.add(message)
                            addPulledIds(arrayListOf(mid))
                            emitMessUsingMutable(list, PagingDirection.DOWN)
                            emitUiState(MessUiState.SentConfirmed)
                            return@launch
                        }
                    }
                }
            }
        } else {
            // sending failed
            Debugger.i(TAG, " messageSent errorCode ${sentMessage.errorCode}  ")
            // The error state is emitted even when the failed message is not in the list.
            emitUiState(MessUiState.Error(SendErrors.messageFor(sentMessage.errorCode)))
            // drop the failed message from the queue and from the list
            val mid = sentMessage.mid
            synchronized(this@MessageRepo) {
                Debugger.i(TAG, "purgeSendingMessage : we have to let you go")
                // -1 marks a send that never got an id, and unknown ids were never shown, so there
                // is nothing to purge.
                if (mid == -1L || !tempIds.contains(mid)) {
                    return
                }
                tempIds.removeAll { id -> id == mid }
                val list = getMessages()
                list.removeAll { message -> message.mid == mid }
                emitMessUsingMutable(list, PagingDirection.DOWN)
            }
        }
    }

    override fun onMessageUpdate(messUpdate: MessageUpdate) {
        val updatedMessage = messUpdate.message
        synchronized(this@MessageRepo) {
            val list = getMessages()
            val messIndex = list.indexOfFirst { it.mid == updatedMessage.mid }
            // Updates with neither body nor attachment are ignored.
            if (updatedMessage.body != null || updatedMessage.attachment != null) {
                // yup it means we are updating the metadata
                if (!hasMessageAt(messIndex))
                    return
                Debugger.i(TAG, "upDateMessageData : updating message metadata mid = ${updatedMessage.mid} ")
                list[messIndex] = updatedMessage
                emitMessUsingMutable(list, PagingDirection.DOWN)
            }
        }
    }

    override fun newMessage(newMessage: NewMessage) {
        Debugger.i(
            TAG,
            "newMessage : new mess for contextId " + newMessage.contextId + " current Mess is " + pulledIds.size
        )

        launch {
            withContext(dispatcher.main()) {
                Debugger.i(TAG, "Start loading prev mess")
                // Incoming messages are appended directly only when the loaded window already
                // reaches the end of the thread. Otherwise the next page is loaded, which includes
                // them by db position.
                if (!pagingState.itemsAfter || pagingState.lastSeenMessInDb == -1) {
                    Debugger.i(TAG, "newMessage : just pull the new received mess")
                    // Already pulled mids are skipped, so a repeated event does not add
                    // duplicates.
                    val messToPull = newMessage.mids.filter {
                        !pulledIds.contains(it)
                    }.distinct()
                    synchronized(this@MessageRepo) {
                        val messagesSent = ArrayList<Message>()
                        messToPull.forEach {
                            val incomingMessage = messUsc.getMessage(it)
                            if (incomingMessage != null) {
                                // Only status 0 messages of the currently shown context are
                                // appended.
                                if (incomingMessage.status == 0 && incomingMessage.thread.contextId == contextId) {
                                    if (!messagesSent.contains(incomingMessage)) {
                                        messagesSent.add(incomingMessage)
                                        addPulledIds(arrayListOf(incomingMessage.mid))
                                    }
                                }
                            }
                        }
                        // contextId defaults to 0L, not -1L, so the refresh also runs before a
                        // context is set.
                        if (contextId != -1L) {
                            convThreadUsc.refreshThread(contextId)
                        }
                        val list = getMessages()
                        list.addAll(messagesSent)
                        emitUnOpenedMessages(list)
                        emitMessUsingMutable(list, PagingDirection.DOWN)
                    }
                } else {
                    // there are mess after the loaded ones, so load them first
                    emitUiState(MessUiState.Refreshing)
                    Debugger.i(TAG, "newMessage : we first load some prev mess for now ")
                    val loadMoreParams = LoadMoreParams(
                        pagingState.contextId,
                        pagingState.threadSize,
                        pagingState.lastSeenMessInDb,// for index lookup
                        pagingState.itemsAfter
                    )
                    val result = loadMoreMessages(loadMoreParams)
                    pagingState = result
                    Debugger.i(
                        TAG,
                        "newMessage : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.itemsAfter} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.lastSeenMessInDb}"
                    )
                }
            }
        }
    }

    override fun onMessageStatus(messageDelivery: MessageDelivery) {
        Debugger.i(TAG, "messageDelivery : mess has been delivered in MESSREPO ")
        val mid = messageDelivery.mid
        val total = messageDelivery.total
        val received = messageDelivery.received
        val opened = messageDelivery.opened

        synchronized(this@MessageRepo) {
            val list = getMessages()
            val foundMessage = list.firstOrNull { it.mid == mid }
            val messIndex = list.indexOf(foundMessage)// index in messageList
            if (foundMessage != null) {
                // The found message is changed in place, so the new counts show before it is
                // re-inserted.
                foundMessage.total = total
                foundMessage.received = received
                foundMessage.opened = opened
            }

            if (foundMessage == null || !hasMessageAt(messIndex))
                return

            // Removing by mid and re-inserting at the old index keeps the position but collapses
            // duplicate entries with that mid into one.
            list.removeAll { it.mid == mid }
            list.add(messIndex, foundMessage)

            Debugger.i(
                TAG,
                " updateMessageDeliveryStatus : messIndex = $messIndex  upDatedMessTotal = ${foundMessage.total}  upDatedMessReceived = ${foundMessage.received}  upDateMessOpened = ${foundMessage.opened} "
            )
            emitMessUsingMutable(list, PagingDirection.DOWN)
        }
    }

    /**
     * Add a temporary message identifier to queue for checking if it's been stored in the db.
     */
    @Synchronized
    suspend fun addTempId(tempId: Long) {
        // -1 is the failed-send id and duplicates are ignored, so each temp id is queued at most
        // once.
        if (tempId == -1L || tempIds.contains(tempId)) {
            return
        }

        Debugger.i(TAG, "addTempId : adding temp mess in queue $tempId")
        tempIds.add(tempId)
        withContext(dispatcher.main()) {
            // Same rule as in newMessage: a sent message is appended only when the window reaches
            // the thread end.
            if (!pagingState.itemsAfter || pagingState.lastSeenMessInDb == -1) {
                Debugger.i(TAG, "addTempId : just pull the new sent mess")
                synchronized(this@MessageRepo) {
                    Debugger.i(TAG, " getting temp mess for id $tempId")
                    this@MessageRepo.launch(dispatcher.main()) {
                        val message = messUsc.getMessage(tempId)
                        message?.let {
                            val list = getMessages()
                            // A list membership check stops the pending message being shown twice
                            // if addTempId runs again for it.
                            if (!list.contains(message)) {
                                Debugger.i(TAG, " message : adding mess to queue")
                                list.add(it)
                            }
                            emitUiState(MessUiState.Idle(false))
                            emitMessUsingMutable(list, PagingDirection.DOWN)
                        }
                    }
                }
            } else {
                // there are mess after the loaded ones, so load them first
                Debugger.i(TAG, "addTempId : we first load some prev mess for now ")
                val loadMoreParams = LoadMoreParams(
                    pagingState.contextId,
                    pagingState.threadSize,
                    pagingState.lastSeenMessInDb,// for index lookup
                    pagingState.itemsAfter
                )
                pagingState = loadMoreMessages(loadMoreParams)
                Debugger.i(
                    TAG,
                    "addTempId : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.itemsAfter} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.lastSeenMessInDb}"
                )
            }
        }
    }

    @Synchronized
    fun addPulledIds(ids: ArrayList<Long>) {
        ids.forEach {
            if (!pulledIds.contains(it)) pulledIds.add(it)
        }
    }

    // Emits a copy of the mess; when paging down past the max page size only the last page is kept
    @Synchronized
    fun emitMessUsingMutable(
        messFlow: List<Message> = ArrayList(),
        pagingDir: PagingDirection = PagingDirection.DOWN
    ) {
        // Trimming only applies when paging down. Example: maxPageSize 100, pageSize 20, 100
        // messages emitted gives only the last 20. The backing list itself keeps all 100.
        if (messFlow.size >= pageConfig.maxPageSize && pagingDir == PagingDirection.DOWN) {
            Debugger.i(
                TAG,
                " emitMessUsingMutable : maxPageSize = ${messFlow.size}"
            )
            // messFlow is non-empty here because maxPageSize is at least reached, so first()
            // cannot throw unless maxPageSize is 0 or less.
            val trimmedMessFlow = messFlow.takeLast(pageConfig.pageSize)

            val messIndex = indexOfMessage(contextId, trimmedMessFlow.first().mid)

            // After trimming, the first kept message becomes the anchor for loading older pages.
            pagingState = pagingState.copy(
                contextId = contextId,
                prevMessKey = trimmedMessFlow.first().mid,
                prevLoadStartPos = messIndex
            )
            launch {
                // A snapshot is emitted because the backing list keeps being mutated after
                // emission.
                messagesFlow.emit(trimmedMessFlow.toList())
            }
        } else
            launch {
                messagesFlow.emit(messFlow.toList())
            }
    }

    @Synchronized
    fun emitUiState(state: MessUiState) {
        Debugger.i(TAG, " emitUiState : state to emit is : $state")
        stateFlow.value = state
    }

    @Synchronized
    fun indexOfMessage(cxtId: Long, mid: Long): Int {
        // -1 marks an unknown context or message, so the db lookup is skipped.
        if (cxtId == -1L || mid == -1L) {
            return -1
        }
        return convThreadUsc.getMessageIndex(cxtId, mid)
    }

    fun emitUnOpenedMessages(messages: List<Message>) {
        synchronized(this) {
            // Unopened messages are counted only after the last opened one (status 1) by
            // timestamp. With no opened message, nothing is emitted.
            messages.lastOrNull { it.status == 1 }?.let { lastMessOpened ->
                messages.firstOrNull { it.status == 0 }?.let { firstUnopenedMess ->
                    val unOpenedMessages = messages.filter { message ->
                        message.timestamp.time > lastMessOpened.timestamp.time && message.status == 0
                    }
                    val noOfUnopenedMess = unOpenedMessages.size
                    // A zero count emits nothing.
                    if (noOfUnopenedMess > 0) {
                        val unOpenedMessObj = UnOpenedMess(
                            lastMessOpened.mid,
                            noOfUnopenedMess,
                            firstUnopenedMess.mid
                        )
                        synchronized(this@MessageRepo) {
                            Debugger.i(TAG, "emitUnOpenedMessFlow : emitting new mess")
                            launch { unOpenedFlow.emit(unOpenedMessObj) }
                        }
                    } else {
                        return
                    }
                }
            }
        }
    }

    @Synchronized
    fun getMessages(): MutableList<Message> {
        return messages
    }

    // Loads the first page of mess of the conversation
    @Synchronized
    suspend fun loadInitialThreadConv(load: InitialConvLoad): PagingState {
        return withContext(dispatcher.main()) {
            Debugger.i(
                TAG,
                "loadInitialThreadConv : cxtId = ${load.contextId} ,startPos = ${load.startPos} , pageSizeConfig = ${pageConfig.pageSize}  "
            )
            val messPulled = messUsc.loadMessages(
                load.contextId,
                load.startPos,
                pageConfig.pageSize,
                true
            )
            Debugger.i(TAG, "loadInitialThreadConv : no of mess pulled ${messPulled?.size} ")
            if (!messPulled.isNullOrEmpty()) {
                val listToAdd = ArrayList(messPulled.toList())
                // remember which mess have been pulled
                addPulledIds(
                    ArrayList(messPulled.map {
                        it.mid
                    }))
                getMessages().addAll(listToAdd)
                val messIndex = indexOfMessage(load.contextId, getMessages().last().mid)
                // Older pages can be loaded only when the conversation opened at a non-zero
                // position and the list is still below maxPageSize.
                val isEndOfPaging: Boolean =
                    load.startPos != 0 && getMessages().size < pageConfig.maxPageSize
                val firstMessIndex =
                    if (isEndOfPaging) indexOfMessage(load.contextId, getMessages().first().mid) else -1

                pagingState = pagingState.copy(
                    contextId = load.contextId,
                    threadSize = load.threadSize,
                    nextMessKey = getMessages().last().mid,
                    prevMessKey = if (load.startPos != 0) getMessages().first().mid else -1L,
                    lastSeenMessInDb = messIndex,
                    prevLoadStartPos = firstMessIndex,
                    itemsAfter = messIndex + 1 < load.threadSize,
                    loadPrevItems = isEndOfPaging
                )

                Debugger.i(
                    TAG, "loadInitialThreadConv :   threadSize = ${load.threadSize} lastMessIndexInDb = $messIndex"
                )
                emitUnOpenedMessages(getMessages())
                emitMessUsingMutable(getMessages(), PagingDirection.DOWN)
            } else {
                emitMessUsingMutable(ArrayList(), PagingDirection.DOWN)
                emitUiState(MessUiState.EmptyConversation(true))
            }
            return@withContext pagingState
        }
    }

    @Synchronized
    suspend fun loadMoreMessages(params: LoadMoreParams): PagingState {
        // nextLoadPos = lastSeenMessInDb + 1
        return withContext(dispatcher.main()) {
            // lastSeenMessInDb is the db index of the last loaded message; loading resumes at the
            // next index.
            val nextLoadPos = pagingState.lastSeenMessInDb
            if (!pagingState.itemsAfter || nextLoadPos == -1) {
                Debugger.i(
                    TAG,
                    "loadMoreMessages :  nextLoadPos =   ${pagingState.lastSeenMessInDb} or cxtId    =   ${pagingState.contextId}  loadAfter   =   ${pagingState.itemsAfter} "
                )
                return@withContext pagingState
            }

            val messPulled = messUsc.loadMessages(
                pagingState.contextId,
                nextLoadPos + 1,
                pageConfig.pageSize,
                true
            )

            if (messPulled == null) {
                return@withContext pagingState
            }
            Debugger.i(
                TAG,
                "loadMoreMessages initial Config:  nextLoadPos = ${pagingState.lastSeenMessInDb} items after = ${pagingState.itemsAfter} "
            )

            Debugger.i(TAG, "loadMoreMessages : mess pulled ${messPulled.size}")

            // remember which mess have been pulled
            addPulledIds(ArrayList(messPulled.map {
                it.mid
            }))
            // With nothing loaded yet, the pulled ids are still recorded but the messages are not
            // added and the paging state is unchanged.
            val currentMessages = getMessages().ifEmpty { null } ?: return@withContext pagingState
            currentMessages.addAll(messPulled)


            val lastMessIndexInDb = indexOfMessage(pagingState.contextId, getMessages().last().mid)
            val nextEntityLoadKey = getMessages().last().mid

            pagingState = pagingState.copy(
                contextId = pagingState.contextId,
                nextMessKey = nextEntityLoadKey,
                prevMessKey = getMessages().first().mid,
                lastSeenMessInDb = lastMessIndexInDb,
                itemsAfter = lastMessIndexInDb + 1 < params.threadSize
            )

            Debugger.i(
                TAG,
                "loadMoreMessages : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.itemsAfter} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.lastSeenMessInDb}"
            )
            emitUnOpenedMessages(getMessages())
            emitMessUsingMutable(getMessages(), PagingDirection.DOWN)

            return@withContext pagingState
        }
    }

    suspend fun loadPrevMessages(prevMessLoad: PrevMessLoad): PagingState {
        return withContext(dispatcher.main()) {
            val cxtId = prevMessLoad.contextId
            Debugger.i(TAG, "loadPrevMessages : messPos = ${prevMessLoad.messPos} and cxtId = $cxtId")
            val state = pagingState
            // prevLoadStartPos is the db index of the first loaded message; the page before it
            // starts pageSize earlier, clamped to 0. Example: prevLoadStartPos 45, pageSize 20
            // gives start 25 and count 20; prevLoadStartPos 12 gives start 0 and count 12.
            val startPos = (state.prevLoadStartPos - pageConfig.pageSize).coerceAtLeast(0)
            val loadCount = minOf(state.prevLoadStartPos, pageConfig.pageSize)
            // startPos is never -1 after coerceAtLeast(0), so only loadPrevItems and the
            // loadingPrev flag gate the load. When prevLoadStartPos is -1, loadCount is -1.
            if (state.loadPrevItems && startPos != -1 && !loadingPrev) {
                emitUiState(MessUiState.PrevPage(false))
                loadingPrev = true
                val messPulled = messUsc.loadMessages(cxtId, startPos, loadCount, true)
                if (!messPulled.isNullOrEmpty()) {
                    // put the pulled mess in front of the loaded ones
                    synchronized(this@MessageRepo) {
                        val newList = ArrayList<Message>()
                        Debugger.i(TAG, "prependMessages : messList size is b4 prepend = ${getMessages().size}")
                        newList.addAll(messPulled + getMessages())
                        Debugger.i(TAG, "prependMessages : after prepend new size is = ${newList.size}")
                        // The list is replaced rather than mutated, so any list reference obtained
                        // from getMessages() before this point no longer reflects what is emitted.
                        messages = newList
                        val list = getMessages().ifEmpty { null }
                        if (list != null) {
                            // Reaching the conversation's first message id means there is nothing
                            // older left to page in.
                            val hasPrevItems = list.first().mid != prevMessLoad.firstMessId
                            val prevStartPos = indexOfMessage(prevMessLoad.contextId, list.first().mid)
                            pagingState = pagingState.copy(
                                nextMessKey = list.last().mid,
                                prevMessKey = list.first().mid,
                                prevLoadStartPos = prevStartPos,
                                loadPrevItems = hasPrevItems
                            )
                            Debugger.i(
                                TAG,
                                "prependMessages : loadResult is  loadPrevItems = ${pagingState.loadPrevItems}  prevMessKey = ${pagingState.prevMessKey} prevLoadStartPos  = ${pagingState.prevLoadStartPos}"
                            )
                            emitUiState(MessUiState.PrevPage(pagingState.loadPrevItems))
                            // UP direction skips trimming in emitMessUsingMutable, so prepended
                            // pages are never cut back to pageSize.
                            emitMessUsingMutable(list, PagingDirection.UP)
                        }
                    }
                }
            } else {
                Debugger.i(
                    TAG,
                    "loadPrevMessages : Invalid messPos ${prevMessLoad.messPos} or cxtId $cxtId or no mess were pulled"
                )
                emitUiState(MessUiState.PrevPage(false))
            }
            // loadingPrev is reset on every path, including when nothing was pulled, so a later
            // request is not blocked.
            loadingPrev = false
            return@withContext pagingState
        }
    }

    @Synchronized
    suspend fun sendOutGoingMess(outgoingMessage: OutgoingMessage) {
        Debugger.i(TAG, "sendMessage : sending message ...")
        if (outgoingMessage.contextId == -1L) {
            Debugger.i(
                TAG,
                "sendMessage : cannot send message invalid context $contextId"
            )
            emitUiState(MessUiState.Error(R.string.retry_sending_message))
            return
        }
        Debugger.i(TAG, "sendMessage : sending message for context $contextId")
        emitUiState(MessUiState.Sending)
        when (outgoingMessage.kind) {
            // NORMAL MESSAGE
            OutgoingMessage.Kind.MESSAGE -> {
                Debugger.i(
                    TAG,
                    "sendMessage: a normal message"
                )
                val messageId2Send = messUsc.sendMessage(outgoingMessage.message)
                // SendQueued reports whether the use case returned a real id; -1 means it was not
                // queued.
                emitUiState(MessUiState.SendQueued(messageId2Send != -1L))
                addTempId(messageId2Send)
            }

            // MULTI IMAGE MESSAGE
            OutgoingMessage.Kind.IMAGE_FILES -> {
                Debugger.i(
                    TAG,
                    "sendMessage: message has multi images in it ..."
                )

                val messageId2Send = messUsc.sendMessage(outgoingMessage.message)
                emitUiState(MessUiState.SendQueued(messageId2Send != -1L))
                addTempId(messageId2Send)

                // The text part is sent first; each file then goes out as its own FileMessage with
                // its own temp id.
                val imageFiles = outgoingMessage.files ?: return
                imageFiles.forEach { uriFile ->
                    val fileMessage = FileMessage(
                        contextId,
                        null,
                        uriFile
                    )
                    val messageId2SendMultiple = messUsc.sendMessage(fileMessage)
                    addTempId(messageId2SendMultiple)
                }
            }
        }
    }

    @Synchronized
    fun hasMessageAt(pos: Int): Boolean {
        // Guards index lookups: -1 means not found, and any index past the end is rejected too.
        return pos != -1 && pos < getMessages().size
    }

    companion object {
        private const val TAG = "MESSREPO"
    }
}
