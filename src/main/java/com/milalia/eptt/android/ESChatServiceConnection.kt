/*
 * Keeps one process-wide connection to ESChatService. It starts the service, binds to it through
 * the application context, and records the binder and a bound flag when the system connects or
 * disconnects. Callers register blocks by id and type, and on each connect or disconnect the
 * blocks of the matching type run in descending priority order. Starting first makes sure a
 * keystore key exists, creating one and continuing from its callback when it is missing.
 */
package com.milalia.eptt.android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import androidx.annotation.Keep
import app.audio.routing.CoreServiceManager
import app.audio.routing.ServiceBinder
import app.audio.routing.VoidCallback
import com.milalia.eptt.android.service.ESChatService
import com.milalia.eptt.jcommon.Debugger
import keystore.KeyStoreHelper
import androidx.appcompat.app.AppCompatActivity

internal object ESChatServiceConnection : ServiceConnection {
    /**
     * A registered block; id together with type identifies it, so one id holds at most one Bound
     * and one UnBound entry.
     */
    data class Callback(val type: Type, val block: () -> Unit, val id: Int, val priority: Int) {
        @Keep enum class Type { Bound, UnBound }
    }

    /**
     * Puts higher priority first by swapping the arguments to compareValues; for priorities 5 and
     * 1, compare(5, 1) is negative, so 5 sorts ahead.
     */
    class DescendingPriorityComparator : Comparator<Callback> {
        override fun compare(first: Callback?, second: Callback?) : Int {
            return compareValues(second!!.priority, first!!.priority)
        }
    }

    /**
     * callbacks serves the duplicate check, while sortedCallbacks holds the same entries in run
     * order.
     */
    private val callbacks: MutableSet<Callback> = HashSet()
    private val sortedCallbacks: MutableList<Callback> = ArrayList()

    @JvmField var bound: Boolean = false
    @JvmField var service: ServiceBinder? = null

    fun getCoreManager(): CoreServiceManager? = service?.service?.core

    // Runs block with the core manager only while bound; otherwise returns null.
    inline fun <R> runIfBounded(block: (CoreServiceManager) -> R): R? =
        if (bound) getCoreManager()?.let(block) else null

    /**
     * The start action is built with bind set to true, so the service is bound right after it is
     * started.
     */
    fun AppCompatActivity.startESChatService(context: Context) {
        // As in PttApp.initialize, the service is started only once a keystore key exists.
        val start = StartESChatServiceAction(this, context, true)
        if (!KeyStoreHelper.keyExists()) {
            CoreServiceManager.createKeyStore(context, object : VoidCallback {
                override fun call() = start()
            })
        } else {
            start()
        }
    }

    fun bind(activity: Context) {
        Debugger.i("ESC", "bind: bound=$bound")
        // Binding on the application context ties the connection to the process rather than to the
        // calling activity.
        if (!bound) {
            // Bind to ESChatService
            val context = activity.applicationContext
            Intent(context, ESChatService::class.java).also { intent ->
                // Speicify the service class explicitly
                context.bindService(intent, this,
                    Context.BIND_AUTO_CREATE)
            }
        }
    }
    /**
     * When already bound with a core manager, the block runs at once and is still registered, so
     * it runs again on later connects. If the id already has a Bound entry, the earlier block and
     * priority stay and the new block is not stored.
     */
    fun runWhenBound(id: Int, priority: Int, block: () -> Unit) {
        // if already bound , run now
        if (bound && service?.service?.core != null) {
            Debugger.i("ESC", "Already bound with service, run $id")
            block()
        }

        val intent = callbacks.firstOrNull { it.id == id && it.type == Callback.Type.Bound }
        if (intent == null) {
            val callback = Callback(Callback.Type.Bound, block, id, priority)
            callbacks.add(callback)
            sortedCallbacks.add(callback)
            // Sorting after each insert keeps descending priority; sortWith is stable, so equal
            // priorities keep insertion order.
            if (sortedCallbacks.size > 1) {
                sortedCallbacks.sortWith(DescendingPriorityComparator())
            }
        }
    }

    /**
     * Mirrors runWhenBound for UnBound entries; the immediate run needs bound false while a core
     * manager is still reachable.
     */
    fun runWhenUnbound(id: Int, priority: Int, block: () -> Unit) {
        // if already unbound , run now
        if (!bound && service?.service?.core != null) {
            Debugger.i("ESC", "Already unbounded from service, run $id")
            block()
        }
        val intent = callbacks.firstOrNull { it.id == id && it.type == Callback.Type.UnBound }
        if (intent == null) {
            val callback = Callback(Callback.Type.UnBound, block, id, priority)
            callbacks.add(callback)
            sortedCallbacks.add(callback)
            if (sortedCallbacks.size > 1) {
                sortedCallbacks.sortWith(DescendingPriorityComparator())
            }
        }
    }
    private fun invokeCallbacks(type: Callback.Type) {
        // filter builds a new list first, so a block that registers callbacks does not change the
        // list being iterated.
        sortedCallbacks.filter { it.type == type }.forEach {
            event: Callback -> event.block()
        }
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // Any other binder type leaves bound false and runs no callbacks.
        if (binder is ServiceBinder) {
            service = binder
            bound = true
            invokeCallbacks(Callback.Type.Bound)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // State is cleared before the UnBound blocks run, so they see bound false and a null core
        // manager.
        bound = false
        service = null
        invokeCallbacks(Callback.Type.UnBound)
    }

    class StartESChatServiceAction(
        private val activity: AppCompatActivity,
        private val context: Context,
        private val bind: Boolean) : () -> Unit {
        override fun invoke() {
            // When canStartApp is false, nothing is started and no bind happens.
            if (ESChatService.canStartApp(context)) {
                Debugger.i("ESC", "startESChatService shouldAutoStart")
                val svcIntent = Intent(context, ESChatService::class.java)
                // From Android O, startForegroundService is required to start a service that may
                // be started while the app is in the background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(svcIntent)
                    Debugger.i("ESC", "startESChatService startForegroundService")
                } else {
                    Debugger.i("ESC", "startESChatService startService")
                    context.startService(svcIntent)
                }
                if (bind) {
                    Debugger.i("ESC", "startESChatService bind")
                    bind(activity)
                }
            }
        }
    }
}
