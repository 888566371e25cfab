/*
 * Keeps an in-memory, paged list of one conversation's messages and publishes copies of it through
 * messagesFlow, along with a UI state and summaries of unopened messages. The repo registers
 * itself as the service adapter's listener, so the sent, update, new-message and delivery
 * callbacks change the shared list under the instance lock and then re-emit it.
 * loadInitialConversation fills the list and pagingState first. loadMoreMessages then appends
 * later pages and loadPrevMessages prepends earlier ones, each moving the keys and positions in
 * pagingState. Sending registers temporary ids, and onMessageSent later swaps each pending entry
 * for the stored message or drops it on failure.
 */
package com.milalia.eptt.android.messaging

import app.dispatch.DispatcherProvider
import app.chat.ConvLoadParam
import app.chat.LoadMoreMessage
import app.chat.MessageListener
import app.chat.MessageListenerAdapter
import app.chat.ShowState
import app.chat.MessageDelivery
import app.chat.MessageUpdate
import app.chat.NewMessage
import app.chat.ESChatOutGoingMessage
import app.chat.MessPagingConfig
import app.chat.ConvLoadResult
import app.chat.PreviousMessageLoad
import app.chat.MessageSent
import app.base.CallIdentity
import app.base.PttMetaData
import app.error.text.ErrorTextKt.getMsgResultStringResId
import app.tunables.TunableConfig
import app.messaging.model.UnOpenedMessage
import app.call.ValueChannel
import app.call.MessageUseCase
import com.milalia.eptt.android.messaging.MessageConfig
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

/**
 * Constructor inputs: callbacks come in through serviceApi, messages are fetched and sent through
 * messUsc, convThreadUsc resets a context and gives thread positions, and uiTunable supplies the
 * page sizes.
 */
class MessageRepo(
    serviceApi: MessageListenerAdapter,
    private val messUsc: MessageUseCase,
    private val dispatcher: DispatcherProvider,
    private val convThreadUsc: ValueChannel,
    uiTunable: TunableConfig
) : CoroutineScope, MessageListener {

    /**
     * pageSize is how many messages each load fetches and how many are kept when a downward emit
     * is trimmed; maxPageSize is the list size at which that trimming starts.
     */
    private val pageConfig: MessPagingConfig

    /**
     * A shared flow with no replay, so a collector receives only lists emitted after it
     * subscribes.
     */
    val messagesFlow = MutableSharedFlow<List<PttMetaData>>()
    val unOpenedFlow = MutableSharedFlow<UnOpenedMessage>()
    /**
     * As a StateFlow it holds one current value, and setting a value equal to the current one does
     * not notify collectors again.
     */
    private val stateFlow = MutableStateFlow<ShowState>(ShowState.ShowIdle.INSTANCE)

    val uiState: StateFlow<ShowState> = stateFlow

    /**
     * Fetched messages are kept only when their payload.lastSeen equals this value; -1 also skips
     * convThreadUsc.reset in onNewMessage.
     */
    var contextId: Long = 0L
    /**
     * Blocks overlapping loadPrevMessages calls and is cleared at the end of that method.
     */
    var loadingPrev = false // set while a page of previous mess is being loaded
    /**
     * loadPrevMessages replaces this reference with a new list; every other path changes it in
     * place through getMessages().
     */
    private var messages: MutableList<PttMetaData> = ArrayList() // list where we add mess fetched from db.
    private var tempIds = ArrayList<Long>() // temp ids of sent mess still waiting to be confirmed
    private var pulledIds = ArrayList<Long>() // mids of all the mess we have pulled from db already
    /**
     * Argument order, as the copy calls use it: threadId, threadSize, nextMessKey, prevMessKey,
     * nextLoadStartPos, nextPrevLoadPos, loadMoreItems, loadPrevItems. With -1 positions and both
     * flags false, loadMoreMessages returns at once, and new or sent messages are appended
     * directly.
     */
    var pagingState = ConvLoadResult(-1L, -1, -1L, -1L, -1, -1, false, false)

    /**
     * pageConfig is set before the repo registers as listener, so a callback that arrives right
     * after registration already finds the page sizes.
     */
    init {
        val range = uiTunable.range
        pageConfig = MessPagingConfig(
            range.pageSize,
            range.maxPageSize
        )
        Debugger.i(TAG, " getConversation  for thread")
        serviceApi.listener = this
    }

    /**
     * Each read builds a new SupervisorJob on the main dispatcher, so coroutines launched here
     * share no parent job and a failure in one does not cancel the others.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + dispatcher.main()


    /**
     * A result of 0 is success: the stored message is fetched by its real mid and swapped in for
     * the pending temp entry. Any other result shows an error and removes the pending entry.
     */
    override fun onMessageSent(sentMessage: MessageSent) {
        Debugger.i(TAG, " messageSent : ")
        if (sentMessage.result == 0) {
            // successfully sent the message
            val tmpId = sentMessage.tmpId
            val mid = sentMessage.mid
            // This lock only covers launching; the coroutine body runs later and takes the lock
            // again before it touches the list.
            synchronized(this@MessageRepo) {
                Debugger.i(TAG, "messageSent : mess sent mid = $mid tempMid = $tmpId ")
                launch(dispatcher.main()) {
                    val message = messUsc.getMessage(mid)
                    // Messages stored for another conversation are ignored, and their temp id
                    // stays queued.
                    if (message != null && message.payload.lastSeen == contextId) synchronized(this@MessageRepo) {
                        if (tempIds.contains(tmpId)) {
                            // this was sent by us ...
                            val list = getMessages()
                            val pendingMessage = list.firstOrNull { it.mid == tmpId }
                            val idx = list.indexOf(pendingMessage) // message to remove...

                            // If the pending entry is not in the list, the temp id is kept and
                            // nothing is emitted.
                            if (idx < 0 || idx >= list.size) {
                                return@launch
                            }
                            tempIds.remove(tmpId)
                            // remove the "currently pending" message from the list and add the one we just sent
                            list.removeAll { it.mid == tmpId }
                            list.add(message)
                            addPulledIds(arrayListOf(mid))
                            emitMessUsingMutable(list, PagingDirection.DOWN)
                            emitUiState(ShowState.ShowComposeState(false))
                            return@launch
                        }
                    }
                }
            }
        } else {
            // sending failed
            Debugger.i(TAG, " messageSent errorCode ${sentMessage.result}  ")
            // ScrollTo carries the string resource that getMsgResultStringResId maps from the
            // error code.
            emitUiState(ShowState.ScrollTo(getMsgResultStringResId(sentMessage.result)))
            // drop the failed message from the queue and from the list
            val mid = sentMessage.tmpId
            synchronized(this@MessageRepo) {
                Debugger.i(TAG, "purgeSendingMessage : we have to let you go")
                // The error state was already emitted above, so an unknown or -1 temp id only
                // changes the state, not the list.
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

    /**
     * The loaded entry with the same mid is replaced only when the update has a label or a detail;
     * other updates change nothing.
     */
    override fun onMessageUpdate(messUpdate: MessageUpdate) {
        val updatedMessage = messUpdate.message
        synchronized(this@MessageRepo) {
            val list = getMessages()
            val messIndex = list.indexOfFirst { it.mid == updatedMessage.mid }
            if (updatedMessage.label != null || updatedMessage.detail != null) {
                // yup it means we are updating the metadata
                if (!hasMessageAt(messIndex))
                    return
                Debugger.i(TAG, "upDateMessageData : updating message metadata mid = ${updatedMessage.mid} ")
                list[messIndex] = updatedMessage
                emitMessUsingMutable(list, PagingDirection.DOWN)
            }
        }
    }

    /**
     * If no later page is waiting, each new id is fetched and appended. Otherwise the next page is
     * loaded instead, so the new message enters through paging order rather than being appended
     * out of sequence.
     */
    override fun onNewMessage(newMessage: NewMessage) {
        Debugger.i(
            TAG,
            "newMessage : new mess for contextId " + newMessage.contextId + " current Mess is " + pulledIds.size
        )

        launch {
            withContext(dispatcher.main()) {
                Debugger.i(TAG, "Start loading prev mess")
                if (!pagingState.loadMoreItems || pagingState.nextLoadStartPos == -1) {
                    Debugger.i(TAG, "newMessage : just pull the new received mess")
                    // Ids already pulled and repeats are dropped before fetching: [5, 5, 7] with 7
                    // already pulled gives [5].
                    val messToPull = newMessage.newMessageIds.filter {
                        !pulledIds.contains(it)
                    }.distinct()
                    synchronized(this@MessageRepo) {
                        val messagesSent = ArrayList<PttMetaData>()
                        messToPull.forEach {
                            val incomingMessage = messUsc.getMessage(it)
                            if (incomingMessage != null) {
                                // Only status 0 messages of the open conversation are kept;
                                // emitUnOpenedMessages counts the same status as unopened.
                                if (incomingMessage.status == 0 && incomingMessage.payload.lastSeen == contextId) {
                                    // The duplicate check uses object equality on the fetched
                                    // message.
                                    if (!messagesSent.contains(incomingMessage)) {
                                        messagesSent.add(incomingMessage)
                                        addPulledIds(arrayListOf(incomingMessage.mid))
                                    }
                                }
                            }
                        }
                        // The reset runs even when nothing was fetched, but not for context -1.
                        if (contextId != -1L) {
                            convThreadUsc.reset(contextId)
                        }
                        val list = getMessages()
                        list.addAll(messagesSent)
                        // Unopened counts are emitted before the list itself.
                        emitUnOpenedMessages(list)
                        emitMessUsingMutable(list, PagingDirection.DOWN)
                    }
                } else {
                    // there are mess after the loaded ones, so load them first
                    emitUiState(ShowState.ShowFinish.INSTANCE)
                    Debugger.i(TAG, "newMessage : we first load some prev mess for now ")
                    val loadMoreParams = LoadMoreMessage(
                        pagingState.threadId,
                        pagingState.threadSize,
                        pagingState.nextLoadStartPos,// for index lookup
                        pagingState.loadMoreItems
                    )
                    // loadMoreMessages reads its positions from pagingState and uses only
                    // initialThreadSize from these params. It also stores the result in
                    // pagingState, so the next line writes the same value again.
                    val result = loadMoreMessages(loadMoreParams)
                    pagingState = result
                    Debugger.i(
                        TAG,
                        "newMessage : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.loadMoreItems} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.nextLoadStartPos}"
                    )
                }
            }
        }
    }

    /**
     * Delivery counts are written onto the loaded object itself, then the list is re-emitted.
     * Earlier snapshots are shallow copies, so they hold the same object and see the new counts as
     * well.
     */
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
            // The counts are set before the bounds check; a found message always has a valid
            // index, so the check below only returns when the mid is not loaded.
            if (foundMessage != null) {
                foundMessage.total = total
                foundMessage.received = received
                foundMessage.opened = opened
            }

            if (foundMessage == null || !hasMessageAt(messIndex))
                return

            // Removing and re-inserting at messIndex keeps the message in its position while the
            // list is rebuilt for emitting.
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
    suspend fun addTempId(tempId: Long) {
        // -1 is what sendMessage returns when nothing was queued; a repeated temp id is ignored.
        if (tempId == -1L || tempIds.contains(tempId)) {
            return
        }

        Debugger.i(TAG, "addTempId : adding temp mess in queue $tempId")
        // The id is queued before the thread switch, so a quick onMessageSent can already match
        // it.
        tempIds.add(tempId)
        withContext(dispatcher.main()) {
            // This uses the same test as onNewMessage: append directly unless a later page is
            // still waiting to load.
            if (!pagingState.loadMoreItems || pagingState.nextLoadStartPos == -1) {
                Debugger.i(TAG, "addTempId : just pull the new sent mess")
                synchronized(this@MessageRepo) {
                    Debugger.i(TAG, " getting temp mess for id $tempId")
                    // The fetch runs in its own coroutine, so addTempId returns without waiting
                    // for the message to appear.
                    this@MessageRepo.launch(dispatcher.main()) {
                        val message = messUsc.getMessage(tempId)
                        message?.let {
                            val list = getMessages()
                            // Duplicates are detected by equality of the whole object, not by mid.
                            if (!list.contains(message)) {
                                Debugger.i(TAG, " message : adding mess to queue")
                                list.add(it)
                            }
                            emitUiState(ShowState.ShowIdle.INSTANCE)
                            emitMessUsingMutable(list, PagingDirection.DOWN)
                        }
                    }
                }
            } else {
                // there are mess after the loaded ones, so load them first
                Debugger.i(TAG, "addTempId : we first load some prev mess for now ")
                val loadMoreParams = LoadMoreMessage(
                    pagingState.threadId,
                    pagingState.threadSize,
                    pagingState.nextLoadStartPos,// for index lookup
                    pagingState.loadMoreItems
                )
                // In this branch the sent message is not fetched; only the next page is loaded,
                // and the temp id stays queued.
                pagingState = loadMoreMessages(loadMoreParams)
                Debugger.i(
                    TAG,
                    "addTempId : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.loadMoreItems} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.nextLoadStartPos}"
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
        messFlow: List<PttMetaData> = ArrayList(),
        pagingDir: PagingDirection = PagingDirection.DOWN
    ) {
        // Example with pageSize 20 and maxPageSize 60: a list of 60 or more, paging DOWN, emits
        // only its last 20. The repo's own list is not trimmed. UP emits are never trimmed.
        if (messFlow.size >= pageConfig.maxPageSize && pagingDir == PagingDirection.DOWN) {
            Debugger.i(
                TAG,
                " emitMessUsingMutable : maxPageSize = ${messFlow.size}"
            )
            val trimmedMessFlow = messFlow.takeLast(pageConfig.pageSize)

            // The first kept message becomes the new previous-page anchor, and its thread position
            // becomes nextPrevLoadPos.
            val messIndex = indexOfMessage(contextId, trimmedMessFlow.first().mid)

            // The first argument takes the repo's contextId in place of the previous threadId.
            pagingState = pagingState.copy(
                contextId,
                pagingState.threadSize,
                pagingState.nextMessKey,
                trimmedMessFlow.first().mid,
                pagingState.nextLoadStartPos,
                messIndex,
                pagingState.loadMoreItems,
                pagingState.loadPrevItems
            )
            // The emit runs after the lock is released, so it is given a copy that later changes
            // to the list cannot alter.
            launch {
                messagesFlow.emit(trimmedMessFlow.toList())
            }
        } else {
            // The copy is taken while the lock is held, for the same reason.
            val snapshot = messFlow.toList()
            launch {
                messagesFlow.emit(snapshot)
            }
        }
    }

    @Synchronized
    fun emitUiState(state: ShowState) {
        Debugger.i(TAG, " emitUiState : state to emit is : $state")
        stateFlow.value = state
    }

    /**
     * Sentinel ids give -1 without asking convThreadUsc; otherwise the result of compareRange is
     * used as the message's position in the thread.
     */
    @Synchronized
    fun indexOfMessage(cxtId: Long, mid: Long): Int {
        if (cxtId == -1L || mid == -1L) {
            return -1
        }
        return convThreadUsc.compareRange(cxtId, mid)
    }

    /**
     * Finds the last status 1 message in list order and counts status 0 messages with a later
     * timestamp. Example: A(1, t1), B(0, t2), C(0, t3) emits (A, 2, B). Nothing is emitted when no
     * status 1 or no status 0 message exists.
     */
    fun emitUnOpenedMessages(messages: List<PttMetaData>) {
        synchronized(this) {
            // firstUnopenedMess is the first status 0 entry anywhere in the list, even one placed
            // before lastMessOpened.
            messages.lastOrNull { it.status == 1 }?.let { lastMessOpened ->
                messages.firstOrNull { it.status == 0 }?.let { firstUnopenedMess ->
                    val unOpenedMessages = messages.filter { message ->
                        message.timestamp.time > lastMessOpened.timestamp.time && message.status == 0
                    }
                    val noOfUnopenedMess = unOpenedMessages.size
                    if (noOfUnopenedMess > 0) {
                        val unOpenedMessObj = UnOpenedMessage(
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

    /**
     * Returns the live list, not a copy; the lock only covers reading the reference, so callers
     * hold it again while they change the list.
     */
    @Synchronized
    fun getMessages(): MutableList<PttMetaData> {
        return messages
    }

    // Loads the first page of mess of the conversation
    suspend fun loadInitialConversation(load: ConvLoadParam): ConvLoadResult {
        return withContext(dispatcher.main()) {
            Debugger.i(
                TAG,
                "loadInitialThreadConv : cxtId = ${load.threadId} ,startPos = ${load.startPos} , pageSizeConfig = ${pageConfig.pageSize}  "
            )
            val messPulled = messUsc.loadMessages(
                load.threadId,
                load.startPos,
                pageConfig.pageSize,
                true
            )
            Debugger.i(TAG, "loadInitialThreadConv : no of mess pulled ${messPulled?.size} ")
            // Also covers a null result, which counts the same as an empty one.
            if (!messPulled.isNullOrEmpty()) {
                val listToAdd = ArrayList(messPulled.toList())
                // remember which mess have been pulled
                addPulledIds(
                    ArrayList(messPulled.map {
                        it.mid
                    }))
                getMessages().addAll(listToAdd)
                val messIndex = indexOfMessage(load.threadId, getMessages().last().mid)
                // Example: startPos 40, pageSize 20 and maxPageSize 60 load 20 messages. 20 < 60,
                // so loadPrevItems is true and nextPrevLoadPos is the first message's position.
                // With startPos 0, loadPrevItems is false and prevMessKey is -1.
                val isEndOfPaging: Boolean =
                    load.startPos != 0 && getMessages().size < pageConfig.maxPageSize
                val firstMessIndex =
                    if (isEndOfPaging) indexOfMessage(load.threadId, getMessages().first().mid) else -1

                // loadMoreItems: a last index of 59 in a thread of 100 gives 60 < 100, so more
                // items are waiting.
                pagingState = pagingState.copy(
                    load.threadId,
                    load.threadSize,
                    getMessages().last().mid,
                    if (load.startPos != 0) getMessages().first().mid else -1L,
                    messIndex,
                    firstMessIndex,
                    messIndex + 1 < load.threadSize,
                    isEndOfPaging
                )

                Debugger.i(
                    TAG, "loadInitialThreadConv :   threadSize = ${load.threadSize} lastMessIndexInDb = $messIndex"
                )
                emitUnOpenedMessages(getMessages())
                emitMessUsingMutable(getMessages(), PagingDirection.DOWN)
            } else {
                emitMessUsingMutable(ArrayList(), PagingDirection.DOWN)
                emitUiState(ShowState.ShowError(true))
            }
            return@withContext pagingState
        }
    }

    /**
     * Example: nextLoadStartPos 59 loads pageSize messages starting at position 60. If no later
     * items are waiting or the fetch returns null, pagingState comes back unchanged.
     */
    suspend fun loadMoreMessages(params: LoadMoreMessage): ConvLoadResult {
        // nextLoadPos = lastSeenMessInDb + 1
        return withContext(dispatcher.main()) {
            val nextLoadPos = pagingState.nextLoadStartPos
            if (!pagingState.loadMoreItems || nextLoadPos == -1) {
                Debugger.i(
                    TAG,
                    "loadMoreMessages :  nextLoadPos =   ${pagingState.nextLoadStartPos} or cxtId    =   ${pagingState.threadId}  loadAfter   =   ${pagingState.loadMoreItems} "
                )
                return@withContext pagingState
            }

            val messPulled = messUsc.loadMessages(
                pagingState.threadId,
                nextLoadPos + 1,
                pageConfig.pageSize,
                true
            )

            if (messPulled == null) {
                return@withContext pagingState
            }
            Debugger.i(
                TAG,
                "loadMoreMessages initial Config:  nextLoadPos = ${pagingState.nextLoadStartPos} items after = ${pagingState.loadMoreItems} "
            )

            Debugger.i(TAG, "loadMoreMessages : mess pulled ${messPulled.size}")

            // remember which mess have been pulled
            addPulledIds(ArrayList(messPulled.map {
                it.mid
            }))
            // The pulled mids were recorded just above, so when the list is empty they count as
            // pulled even though they are not added.
            val currentMessages = getMessages().ifEmpty { null } ?: return@withContext pagingState
            currentMessages.addAll(messPulled)


            val lastMessIndexInDb = indexOfMessage(pagingState.threadId, getMessages().last().mid)
            val nextEntityLoadKey = getMessages().last().mid

            // prevMessKey becomes the first loaded mid, while nextPrevLoadPos and loadPrevItems
            // keep their values.
            pagingState = pagingState.copy(
                pagingState.threadId,
                pagingState.threadSize,
                nextEntityLoadKey,
                getMessages().first().mid,
                lastMessIndexInDb,
                pagingState.nextPrevLoadPos,
                lastMessIndexInDb + 1 < params.initialThreadSize,
                pagingState.loadPrevItems
            )

            Debugger.i(
                TAG,
                "loadMoreMessages : loadResult is  nextMessKey = ${pagingState.nextMessKey}  itemsAfter  = ${pagingState.loadMoreItems} prevMessKey = ${pagingState.prevMessKey} lastSeenMessInDb  = ${pagingState.nextLoadStartPos}"
            )
            emitUnOpenedMessages(getMessages())
            emitMessUsingMutable(getMessages(), PagingDirection.DOWN)

            return@withContext pagingState
        }
    }

    /**
     * Loads up to one page ending just before nextPrevLoadPos and puts it in front of the list.
     * Emits go UP, so they are not trimmed.
     */
    suspend fun loadPrevMessages(prevMessLoad: PreviousMessageLoad): ConvLoadResult {
        return withContext(dispatcher.main()) {
            val cxtId = prevMessLoad.threadId
            Debugger.i(TAG, "loadPrevMessages : messPos = ${prevMessLoad.prevLoadStartPos} and cxtId = $cxtId")
            val state = pagingState
            // Example with pageSize 20: nextPrevLoadPos 45 gives start 25 and count 20, so
            // positions 25 to 44. nextPrevLoadPos 12 gives start 0 and count 12.
            val startPos = (state.nextPrevLoadPos - pageConfig.pageSize).coerceAtLeast(0)
            val loadCount = minOf(state.nextPrevLoadPos, pageConfig.pageSize)
            if (state.loadPrevItems && startPos != -1 && !loadingPrev) {
                // Refreshing is turned off before loading; after a successful prepend it is set
                // again from loadPrevItems.
                emitUiState(ShowState.SetRefreshing(false))
                loadingPrev = true
                val messPulled = messUsc.loadMessages(cxtId, startPos, loadCount, true)
                if (!messPulled.isNullOrEmpty()) {
                    // put the pulled mess in front of the loaded ones
                    synchronized(this@MessageRepo) {
                        val newList = ArrayList<PttMetaData>()
                        Debugger.i(TAG, "prependMessages : messList size is b4 prepend = ${getMessages().size}")
                        // Pulled messages whose mid is already loaded are dropped, and the rest go
                        // in front of the current list.
                        newList.addAll(messPulled.filter { pulled -> getMessages().none { it.mid == pulled.mid } } + getMessages())
                        Debugger.i(TAG, "prependMessages : after prepend new size is = ${newList.size}")
                        messages = newList
                        val list = getMessages().ifEmpty { null }
                        if (list != null) {
                            // Previous items stop once the first loaded mid equals the thread's
                            // first mid given by the caller.
                            val hasPrevItems = list.first().mid != prevMessLoad.firstThreadMid
                            val prevStartPos = indexOfMessage(prevMessLoad.threadId, list.first().mid)
                            pagingState = pagingState.copy(
                                pagingState.threadId,
                                pagingState.threadSize,
                                list.last().mid,
                                list.first().mid,
                                pagingState.nextLoadStartPos,
                                prevStartPos,
                                pagingState.loadMoreItems,
                                hasPrevItems
                            )
                            Debugger.i(
                                TAG,
                                "prependMessages : loadResult is  loadPrevItems = ${pagingState.loadPrevItems}  prevMessKey = ${pagingState.prevMessKey} prevLoadStartPos  = ${pagingState.nextPrevLoadPos}"
                            )
                            emitUiState(ShowState.SetRefreshing(pagingState.loadPrevItems))
                            emitMessUsingMutable(list, PagingDirection.UP)
                        }
                    }
                }
            } else {
                Debugger.i(
                    TAG,
                    "loadPrevMessages : Invalid messPos ${prevMessLoad.prevLoadStartPos} or cxtId $cxtId or no mess were pulled"
                )
                emitUiState(ShowState.SetRefreshing(false))
            }
            // Cleared on every path, including an empty fetch, which leaves the list and
            // pagingState unchanged.
            loadingPrev = false
            return@withContext pagingState
        }
    }

    /**
     * A -1 context only shows the retry hint. Otherwise progress is shown, the message is sent and
     * each returned temp id is queued through addTempId.
     */
    suspend fun sendOutGoingMess(outgoingMessage: ESChatOutGoingMessage) {
        Debugger.i(TAG, "sendMessage : sending message ...")
        if (outgoingMessage.contextId == -1L) {
            Debugger.i(
                TAG,
                "sendMessage : cannot send message invalid context $contextId"
            )
            emitUiState(ShowState.ScrollTo(R.string.retry_sending_message))
            return
        }
        Debugger.i(TAG, "sendMessage : sending message for context $contextId")
        emitUiState(ShowState.ShowProgress(true))
        when (outgoingMessage.messType) {
            // NORMAL MESSAGE
            MessageConfig.NORMAL -> {
                Debugger.i(
                    TAG,
                    "sendMessage: a normal message"
                )
                // sendMessage returns the temp id that onMessageSent later reports as tmpId.
                val messageId2Send = messUsc.sendMessage(outgoingMessage.message)
                // A real id from the use case clears the compose box; -1 means it was not queued,
                // and the retry hint is shown.
                emitUiState(if (messageId2Send != -1L) ShowState.ShowReset.INSTANCE else ShowState.ShowProgress(false))
                // addTempId ignores -1, so a message that was not queued adds no pending entry.
                addTempId(messageId2Send)
            }

            // MULTI IMAGE MESSAGE
            MessageConfig.MULTI -> {
                Debugger.i(
                    TAG,
                    "sendMessage: message has multi images in it ..."
                )

                val messageId2Send = messUsc.sendMessage(outgoingMessage.message)
                emitUiState(if (messageId2Send != -1L) ShowState.ShowReset.INSTANCE else ShowState.ShowProgress(false))
                addTempId(messageId2Send)

                // Without images, only the text part above is sent.
                val imageFiles = outgoingMessage.imageUri ?: return
                imageFiles.forEach { uriFile ->
                    val fileMessage = CallIdentity(
                        contextId,
                        null,
                        uriFile
                    )
                    val messageId2SendMultiple = messUsc.sendMessage(fileMessage)
                    // addTempId suspends, so the images are sent and queued one after another.
                    addTempId(messageId2SendMultiple)
                }
            }
        }
    }

    @Synchronized
    fun hasMessageAt(pos: Int): Boolean {
        // Rejects the -1 that indexOfFirst gives for a missing mid, and any index past the end.
        return pos != -1 && pos < getMessages().size
    }

    companion object {
        private const val TAG = "MESSREPO"
    }
}
