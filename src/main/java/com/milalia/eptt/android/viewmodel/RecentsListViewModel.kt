/*
 * Keeps the recent-calls list and the current configuration in LiveData for a screen, reading both
 * from the chat service through ConnectionFacade and ESChatServiceConnection. Construction makes
 * the instance the target of the static CallManagerObserver and a configuration listener, loads
 * the list once, and restores two saved row ids from preferences. onCleared undoes both
 * registrations and writes the ids back. Each new call-history entry triggers a reload, and a
 * missed incoming call can open an endless-alert dialog that stopMissedCallAlert later dismisses
 * along with the audio alert.
 */
package com.milalia.eptt.android.viewmodel

import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.audio.routing.CallEventListener
import app.base.TimedCallEntry
import app.call.ConnectionFacade
import app.call.GroupDndUseCase
import app.config.ConfigurationManager
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.android.domain.DefaultCalleeUseCase
import com.milalia.eptt.core.common.CallHistEntry
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import unnamed.RecentsRefreshAction
import java.util.ArrayList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RecentsListViewModel constructor(
    val context: Context,
    val commonUseCase: ConnectionFacade,
    val defaultCalleeUseCase: DefaultCalleeUseCase,
    val contactListUseCase: ContactListUseCase,
    val groupListUseCase: GroupDndUseCase,
    val dialogFactory: DialogFactory,
) : ViewModel(), CoroutineScope, ConfigurationManager.ConfigListener {
    var recentsLiveData: MutableLiveData<ArrayList<TimedCallEntry>?> = MutableLiveData()
    var configurationLiveData: MutableLiveData<Configuration?>? = MutableLiveData()

    /**
     * -1 means no row id is known; onCleared persists whatever value is held, including -1.
     */
    var selectedDbId = -1L
    var topDbId = -1L

    // A fresh job on the main dispatcher each time the context is requested
    override val coroutineContext: CoroutineContext
        get() = Job() + Dispatchers.Main

    /**
     * A singleton shared by all instances, so only the most recently constructed view model
     * receives callbacks, since init overwrites currentViewModel.
     */
    object CallManagerObserver : CallEventListener() {
        var currentViewModel: RecentsListViewModel? = null

        override fun onCallHistoryEntry(entry: CallHistEntry) {
            currentViewModel?.launch {
                currentViewModel?.emitList()

                // Only missed calls that this device did not originate can raise the alert; a
                // missing configuration or alert setting counts as off.
                if ((entry.missed) && (!entry.mobileOriginated)) {
                    val shouldAlert =
                        currentViewModel?.commonUseCase?.getConfiguration()?.missedCallEndlessAlert?.use
                            ?: false
                    if (shouldAlert) {
                        currentViewModel?.let {
                            // Both buttons get a RecentsRefreshAction bound to this view model,
                            // told apart by 0 and 1; the tag lets stopMissedCallAlert close this
                            // same dialog.
                            it.dialogFactory.showYesCancelDialogWithDefaults(
                                "",
                                it.context.getString(R.string.missed_call),
                                it.context.getString(R.string.ok),
                                RecentsRefreshAction(0, it),
                                RecentsRefreshAction(1, it),
                                TAG_MISSED_CALL_ENDLESS_ALERT,
                            )
                        }
                    }
                }
            }
        }
    }

    init {
        CallManagerObserver.currentViewModel = this
        commonUseCase.addConfigurationListener(this)
        launch {
            emitList()
        }

        // selectedDbId was just initialised to -1, so on construction this branch always runs and
        // both ids come from preferences, defaulting to -1 when no value is stored.
        if (selectedDbId == -1L) {
            selectedDbId =
                ViewUtils.getPreferences(context).getLong(RECENTS_LIST_ADAPTER_KEY_SELECTED_DB_ID, -1L)
            topDbId = ViewUtils.getPreferences(context).getLong(RECENTS_LIST_ADAPTER_KEY_TOP_DB_ID, -1L)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The identity check leaves a newer view model registered if it has already replaced this
        // one.
        if (CallManagerObserver.currentViewModel === this) CallManagerObserver.currentViewModel = null
        commonUseCase.removeConfigurationListener(this)
        ViewUtils.putPrefLong(context, RECENTS_LIST_ADAPTER_KEY_SELECTED_DB_ID, selectedDbId)
        ViewUtils.putPrefLong(context, RECENTS_LIST_ADAPTER_KEY_TOP_DB_ID, topDbId)
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        launch {
            // postValue is used here because this block runs on an IO thread rather than the main
            // thread.
            withContext(Dispatchers.IO) {
                configurationLiveData?.postValue(configuration)
            }
        }
    }

    fun deleteAllRecentCalls() {
        ESChatServiceConnection.runIfBounded {
            Debugger.i("PTT", "deleteAllRecentCalls")
            it.recentsManager?.clearRecentCalls()
        }
    }

    fun stopMissedCallAlert(postNotification: Boolean) {

        // Clear notification
        if (postNotification) {
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(5)
        }

        // Close the dialog
        dialogFactory.dismissDialog(TAG_MISSED_CALL_ENDLESS_ALERT)

        // Stop the alert
        ESChatServiceConnection.runIfBounded { it.callManager.callAudio.setEndlessAlert(false, false) }
    }

    /**
     * The list is posted only when the service exposes a recents manager; a null result from
     * getRecentCalls is posted as null, so observers of recentsLiveData must accept null.
     */
    suspend fun emitList() = ESChatServiceConnection.runIfBounded {
        withContext(Dispatchers.IO) {
            val recentsManager = it.recentsManager
            if (recentsManager != null) {
                recentsLiveData.postValue(recentsManager.getRecentCalls()?.toCollection(ArrayList()))
            }
        }
    }

    /**
     * Returns the launched Job, so callers can wait for or cancel the reload.
     */
    fun refreshRecents() = launch {
        Debugger.i("RLVM", "refreshRecents")
        emitList()
    }

    companion object {
        /**
         * Preference keys that init reads to restore the two row ids and that onCleared writes to
         * save them.
         */
        private const val RECENTS_LIST_ADAPTER_KEY_SELECTED_DB_ID =
            "RECENTS_LIST_ADAPTER_KEY_SELECTED_DB_ID"
        private const val RECENTS_LIST_ADAPTER_KEY_TOP_DB_ID =
            "RECENTS_LIST_ADAPTER_KEY_TOP_DB_ID"
        private const val TAG_MISSED_CALL_ENDLESS_ALERT = "TAG_MISSED_CALL_ENDLESS_ALERT"
    }
}
