/*
 * Holds an in-memory list of message-thread metadata for a chat list screen and republishes it,
 * converted and sorted newest first, through LiveData. emitMessageMetaData pulls thread ids from
 * MessageUseCase, fetches each thread's metadata, adds or replaces it in the shared list, and then
 * posts the list and an empty or non-empty view state. The singleton MessageListObserver receives
 * core callbacks and, through the view model that init stores in it, edits the same list under the
 * view model's monitor or starts a reload. One-shot UI actions go out through viewState, and
 * configuration changes are mirrored into LiveData from init until onCleared.
 */
package com.milalia.eptt.android.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.EventCallbacks
import app.base.PttMetaData
import app.call.ConnectionFacade
import app.call.MessageUseCase
import app.chat.ChatAction
import app.chat.ESChatMessageMetaData
import app.config.ConfigurationManager
import app.dispatch.DispatcherProvider
import app.drawer.dsl.ViewUtils.containsMessageThread
import app.error.text.ErrorTextKt.getMsgResultStringResId
import app.ui.status.SingleEvent
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.core.common.ErrorCode
import com.milalia.eptt.core.common.MessagingResult
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Acts as its own coroutine scope and as a configuration listener registered with the connection
 * facade.
 */
class MessageListViewModel(
    val messUseCase: MessageUseCase,
    val dispatcher: DispatcherProvider,
    private val commonUseCase: ConnectionFacade,
) : ViewModel(), CoroutineScope, ConfigurationManager.ConfigListener {
    val configuration = MutableLiveData<Configuration>()
    val messages: MutableLiveData<List<ESChatMessageMetaData>?> = MutableLiveData()
    val viewState: SingleEvent<ChatAction> = SingleEvent()
    /**
     * Shared by the view model and MessageListObserver, so it is read and changed only while
     * holding this view model's monitor.
     */
    private val messageList: MutableList<PttMetaData> = ArrayList()

    /**
     * Each access builds a new SupervisorJob on the main dispatcher, so a failure in one launched
     * coroutine does not cancel another.
     */
    override val coroutineContext: CoroutineContext
        get() = SupervisorJob() + dispatcher.main()

    init {
        // let the event observer forward events to this view model
        MessageListObserver.viewModel = this
        Debugger.i(MESS_VM, "Message LVM init ...")
        launch {
            emitMessageMetaData()
        }
        // The current configuration, if any, is posted right after registering, so observers get a
        // value without waiting for a change.
        commonUseCase.addConfigurationListener(this)
        commonUseCase.getConfiguration()?.let {
            configuration.postValue(it)
        }
    }

    /**
     * Returns the live list itself, so the method's lock covers only the getter and callers that
     * iterate or modify it wrap that work in synchronized(this).
     */
    @Synchronized
    fun getMessageList(): MutableList<PttMetaData> {
        return messageList
    }

    /**
     * Converts each stored item with toChatMessage and posts a new sorted list; postValue lets
     * this run off the main thread.
     */
    @Synchronized
    fun publishMessages() {
        messages.postValue(getMessageList().map {
            messUseCase.toChatMessage(it)
        }.sortedWith(MessageDateComparator()))
    }

    /**
     * Posts an empty list first and then empties the backing list, both under the monitor.
     */
    @Synchronized
    fun clearMessages() {
        Debugger.i(MESS_VM, "resetMessageListVm : resetting the message list VM")
        messages.postValue(emptyList())
        getMessageList().clear()
    }

    @Synchronized
    fun replaceMessage(mess: PttMetaData) {
        // Matches on payload.lastSeen (the context), while the observer and delete paths match on mid.
        val messageToReplace = getMessageList().firstOrNull { it.payload.lastSeen == mess.payload.lastSeen }
        // Only the first thread with a matching lastSeen is replaced; if none matches, the list is
        // left as it is.
        if (messageToReplace != null) {
            val indexToReplace = getMessageList().indexOf(messageToReplace)
            if (indexToReplace >= 0 && indexToReplace < getMessageList().size) {
                getMessageList()[indexToReplace] = mess
            }
        }
    }

    /**
     * Stops configuration updates once the view model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        commonUseCase.removeConfigurationListener(this)
        Debugger.i(MESS_VM, " onCleared : message list VM has been cleared")
    }

    override fun onConfigurationChanged(config: Configuration) {
        configuration.postValue(config)
    }

    // newest messages first
    class MessageDateComparator : Comparator<ESChatMessageMetaData> {
        override fun compare(p1: ESChatMessageMetaData, p2: ESChatMessageMetaData): Int {
            // Arguments are swapped to get descending order: timestamps 100 and 200 give
            // compareValues(200, 100) > 0, so the 200 message sorts first.
            return compareValues(p2.timestamp, p1.timestamp)
        }
    }

    /**
     * Deletes the thread in the core by its context id (cxtInfo.lastSeen), then drops the local
     * copy by mid, reloads, and posts ChatLoadMore.
     */
    fun deleteMessageThread(contextMetaData: ESChatMessageMetaData) {
        launch {
            Debugger.i(MESS_VM, "deleteMessage : deleting  message ${contextMetaData.mid} ")
            messUseCase.deleteThread(contextMetaData.cxtInfo.lastSeen)
            synchronized(this@MessageListViewModel) {
                val messageToDelete = getMessageList().firstOrNull { it.mid == contextMetaData.mid }
                // If no item has that mid, indexOf(null) gives -1 and nothing is removed.
                val indexToDelete = getMessageList().indexOf(messageToDelete)
                if (indexToDelete >= 0 && indexToDelete < getMessageList().size) {
                    getMessageList().remove(messageToDelete)
                }
            }
            // update view
            emitMessageMetaData()
            deleteContextEvent()
        }
    }

    /**
     * Clears the core first, then the local list, then posts ChatClear followed by
     * ChatEnabled(true) so the UI shows the empty state.
     */
    fun deleteAllMessageThreads() {
        launch {
            messUseCase.deleteAllThreads()
            clearMessages()
            deleteAllEvent()
            emptyViewState(true)
        }
    }

    /**
     * Only asks the core; the list is not reloaded here.
     */
    fun markAllAsRead() {
        launch {
            Debugger.i(MESS_VM, "markAllAsRead : marking all messages as read")
            messUseCase.markAllAsRead()
        }
    }

    fun markAllContextMessAsRead(contextId: Long) {
        launch {
            messUseCase.markContextAsRead(contextId)
        }
    }

    /**
     * These event helpers each switch to the IO dispatcher and post one ChatAction to viewState.
     */
    suspend fun deleteAllEvent() {
        withContext(dispatcher.io()) {
            // Off the main thread the value is posted: LiveData only sets it on the main thread.
            viewState.postValue(ChatAction.ChatClear.INSTANCE)
        }
    }

    /**
     * Posted after a single thread has been deleted.
     */
    suspend fun deleteContextEvent() {
        withContext(dispatcher.io()) {
            viewState.postValue(ChatAction.ChatLoadMore.INSTANCE)
        }
    }

    /**
     * Posted after a successful mark-all-as-read transaction is reported in onFrame.
     */
    suspend fun markAllAsReadEvent() {
        withContext(dispatcher.io()) {
            viewState.postValue(ChatAction.ChatRefresh.INSTANCE)
        }
    }

    /**
     * Loads in two steps: a list of thread entries, then full metadata per mid; an entry whose
     * metadata comes back null is skipped.
     */
    suspend fun emitMessageMetaData() {
        Debugger.i(MESS_VM, "emitMessageMetaData : pulling data from core")
        val messageArray = messUseCase.fetchMessageMetaData() // getting them from the core
        if (messageArray.isNotEmpty()) {
            Debugger.i(MESS_VM, "emitMessageMetaData : we got data from the core")
            messageArray.forEach { data ->
                Debugger.i(MESS_VM, "emitMessageMetaData : fetching data for message mid=${data.mid}")
                val message = messUseCase.getMessageMetaData(data.mid)
                message?.let { msg ->
                    synchronized(this@MessageListViewModel) {
                        // containsMessageThread decides between appending and replaceMessage,
                        // which matches on payload.lastSeen.
                        if (!containsMessageThread(getMessageList(), msg)) {
                            getMessageList().add(msg)
                        } else {
                            // replaceMessage is synchronized on the same monitor, which is
                            // re-entrant, so calling it from inside this block does not block.
                            replaceMessage(mess = msg)
                        }
                    }
                }
            }
            // Threads that the core no longer returns stay in the list; removal happens only
            // through the delete paths, onTick or clearMessages.
            emptyViewState(false)
            publishMessages()
        } else {
            Debugger.i(MESS_VM, "emitMessageMetaData : message meta emitted is null")
            // Only the posted list is emptied here; the backing list keeps its items.
            messages.postValue(emptyList())
            emptyViewState(true)
        }
    }

    /**
     * ChatEnabled carries true when the list is empty.
     */
    suspend fun emptyViewState(isEmpty: Boolean) {
        Debugger.i(MESS_VM, "emit empty view state $isEmpty")
        withContext(dispatcher.io()) {
            viewState.postValue(ChatAction.ChatEnabled(isEmpty))
        }
    }

    /**
     * ChatIndex carries a string resource id for the error text.
     */
    suspend fun errorState(stringRes: Int) {
        withContext(dispatcher.io()) {
            viewState.postValue(ChatAction.ChatIndex(stringRes))
        }
    }

    /**
     * Holds at most one view model, the one most recently initialised; every callback does nothing
     * while it is null.
     */
    object MessageListObserver : EventCallbacks() {
        var viewModel: MessageListViewModel? = null

        /**
         * Locks the observer first and then the view model; treats the id as a context id and
         * removes the first thread whose lastSeen matches.
         */
        @Synchronized
        override fun onTick(mid: Long) {
            Debugger.i(MESS_VM, "contextDeleted: contextId=$mid")
            viewModel?.let { vm ->
                synchronized(vm) {
                    vm.getMessageList().firstOrNull { it.payload.lastSeen == mid }?.let {
                        if (vm.getMessageList().remove(it)) {
                            Debugger.i(MESS_VM, "contextDeleted: contextId=$mid thread was deleted")
                            // A reload is started only when something was actually removed.
                            vm.launch {
                                vm.emitMessageMetaData()
                            }
                        }
                    }
                }
            }
        }

        override fun onState(message: PttMetaData) {
            Debugger.i(MESS_VM, " message : updating message data now")
            viewModel?.let { vm ->
                synchronized(vm) {
                    val messageToChange = vm.getMessageList().firstOrNull { it.mid == message.mid }
                    val indexToChange = vm.getMessageList().indexOf(messageToChange)
                    // Replaces by mid only when the incoming data has a label or a detail and a
                    // matching item exists; otherwise the update is ignored.
                    if ((message.label != null || message.detail != null) && indexToChange != -1) {
                        Debugger.i(
                            MESS_VM,
                            "upDateMessageData : index of message we updating $indexToChange "
                        )
                        vm.getMessageList()[indexToChange] = message
                        vm.publishMessages()
                    }
                }
            }
        }

        override fun onPacket(
            contextId: Long,
            messageId: Long,
            total: Int,
            received: Int,
            opened: Int
        ) {
            Debugger.i(MESS_VM, "messageDeliveryStatusUpdate : message status update")
            viewModel?.let { vm ->
                synchronized(vm) {
                    // look through our message list to see if we can find a match
                    Debugger.i(
                        MESS_VM,
                        "updateMessageDeliveryStatus : updating message delivery status"
                    )
                    val messageToChange = vm.getMessageList().firstOrNull { it.mid == messageId }
                    val indexToChange = vm.getMessageList().indexOf(messageToChange)
                    // The counters are changed on the stored object itself, which is then written
                    // back to the same index before republishing.
                    val mMess = messageToChange?.also {
                        it.total = total
                        it.received = received
                        it.opened = opened
                    }
                    if (mMess != null && indexToChange != -1) {
                        Debugger.i(
                            MESS_VM,
                            "updateMessageDeliveryStatus : replacing message in metadata"
                        )
                        vm.getMessageList()[indexToChange] = mMess
                        vm.publishMessages()
                    }
                }

            }
        }

        override fun onFrame(
            contextId: Long,
            conn: Int,
            transId: Long,
            result: Int
        ) {
            Debugger.i(MESS_VM, "MessageListViewModel: new transaction succeed")
            viewModel?.let { vm ->
                when (conn) {
                    // Only this branch, logged as a mark-all-as-read transaction, acts: result 0
                    // reloads and then posts ChatRefresh; a non-zero result and the other branches
                    // only log.
                    4 -> {
                        Debugger.i(
                            MESS_VM,
                            "MessageListViewModel : mark all as read transaction "
                        )
                        if (result == 0) {
                            Debugger.i(MESS_VM, "Success  marking as read : ")
                            vm.launch(vm.dispatcher.main()) {
                                vm.emitMessageMetaData()
                                vm.markAllAsReadEvent()
                            }
                        } else {
                            Debugger.i(MESS_VM, "Failed to  mark all as read")
                        }

                    }
                    5 -> {
                        Debugger.i(MESS_VM, "delete all")
                    }
                    else -> {
                        Debugger.i(MESS_VM, " transaction type=$conn result=$result")
                    }
                }
            }
        }

        /**
         * Reports a sent message: result 0 reloads the list, any other result is mapped to a
         * string resource and emitted as an error state.
         */
        override fun onMetrics(contextId: Long, tempMid: Long, mid: Long, result: Int) {
            Debugger.i(MESS_VM, "sentMessage: contextId=$contextId tempMid=$tempMid mid=$mid result=$result")
            viewModel?.let { vm ->
                if (result == 0) {
                    // let's reload the data
                    Debugger.i(MESS_VM, "sentMessage success")
                    vm.launch(vm.dispatcher.main()) {
                        vm.emitMessageMetaData()
                    }
                } else {
                    Debugger.i(
                        MESS_VM, "sentMessage failure result=${MessagingResult.getName(result)}"
                    )
                    vm.launch {
                        vm.errorState(getMsgResultStringResId(result))
                    }
                }
            }
        }

        override fun onStatus(
            newMessageCount: Int,
            unOpenedMessageCount: Int,
            totalContextCount: Int
        ) {
            Debugger.i(
                MESS_VM,
                "update in MessageListVM : totalCount $totalContextCount  newMessage count = $newMessageCount unOpenedCount $unOpenedMessageCount"
            )
            viewModel?.let { vm ->
                vm.launch(vm.dispatcher.main()) {
                    // Example: counts (0, 3, 0) clear everything, (2, 0, 5) reload, and (0, 3, 5)
                    // do nothing.
                    if (newMessageCount > 0) {
                        Debugger.i(MESS_VM, "MessageListViewModel : pulling data $newMessageCount ")
                        vm.emitMessageMetaData()
                    } else if (totalContextCount == 0) {
                        Debugger.i(MESS_VM, " it's purge time")
                        vm.clearMessages()
                        vm.deleteAllEvent()
                        vm.emptyViewState(true)
                    }
                }
            }
        }

        /**
         * The error id is mapped with the same message-result lookup used for send failures.
         */
        override fun onError(errId: Int, errData: String?) {
            Debugger.i(
                MESS_VM,
                "message error=${ErrorCode.getName(errId)} extra=$errData"
            )
            viewModel?.let { vm ->
                vm.launch {
                    vm.errorState(getMsgResultStringResId(errId))
                }
            }
        }
    }

    companion object {
        /**
         * Log tag for every Debugger call in this class and its observer.
         */
        private const val MESS_VM: String = "MESSAGELVM"
    }
}
