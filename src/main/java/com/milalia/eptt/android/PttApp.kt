/*
 * Builds the Dagger graph, injects its own fields, and starts and binds the chat service once that
 * service is already running or allowed to start. Before any bind is requested, it registers
 * connection callbacks: on bind, channel listeners are registered only when the alternate feature
 * is enabled, and on unbind they are removed. initialize makes sure a keystore key exists first;
 * when it does not, the service start waits for the keystore callback. After that step, initialize
 * subscribes to configuration changes. Activity creation calls initialize again whenever the
 * service is not running, and configuration updates switch the channel listeners on or off.
 */
package com.milalia.eptt.android

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.milalia.eptt.android.service.ESChatService
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject
import app.call.ConnectionFacade
import app.domain.channels.ChannelListenerRegistrar
import app.config.ConfigurationManager
import app.di.component.AppComponent
import ptt.client.core.app.di.DaggerAppComponent
import keystore.KeyStoreHelper
import app.audio.routing.CoreServiceManager
import app.audio.routing.VoidCallback
import androidx.multidex.MultiDexApplication

open class PttApp : MultiDexApplication(), HasAndroidInjector, LifecycleObserver, ConfigurationManager.ConfigListener,
        Application.ActivityLifecycleCallbacks {

    @Inject
    lateinit var common: ConnectionFacade
    @Inject
    lateinit var configurationManager: ConfigurationManager
    @Inject
    lateinit var channelCoreUseCase: ChannelListenerRegistrar
    var pendingStartCount = 0

    lateinit var appComponent: AppComponent
    @Inject
    lateinit var dispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    override fun onCreate() {
        super.onCreate()

        Log.i(TAG, "onCreate")

        Log.i(TAG, "configureDependencyInjection")
        // The component must be built and injected before anything below reads common,
        // configurationManager or channelCoreUseCase, because those are lateinit and would throw
        // if read first.
        appComponent = DaggerAppComponent.builder()
                .application(this)
                .build()
        appComponent.inject(this)

        registerActivityLifecycleCallbacks(this)

        // These callbacks are registered before initialize runs, so they are already in place by
        // the time this class asks ESChatServiceConnection to bind.
        ESChatServiceConnection.runWhenBound(ESChatServiceConnection.hashCode(), 0) {
            if (common.isAlternateFeatureEnabled) {
                Debugger.i(TAG, "channel mode enabled")
                channelCoreUseCase.registerListeners()
            }
        }
        ESChatServiceConnection.runWhenUnbound(ESChatServiceConnection.hashCode(), 0) {
            channelCoreUseCase.unregisterListeners()
        }

        // If neither check passes, nothing starts here; startup is left to onActivityCreated,
        // which calls initialize while the service is not running.
        if (ESChatService.isRunning(this) || ESChatService.canStartApp(this)) {
            Log.i(TAG, "start service now")
            initialize()
        }
        else {
            Log.i(TAG, "wait to start service")
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Log.i(TAG, "onActivityResumed a=$activity")
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.i(TAG, "onActivityDestroyed a=$activity")
    }

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        Debugger.i(TAG, "onActivityCreated")

        if (!ESChatService.isRunning(this)) {
            initialize()
        }
    }

    override fun onActivityPreResumed(activity: Activity) {
    }

    fun initialize() {
        Log.i(TAG, "init")

        // Starting and binding are wrapped in a lambda so they can run either right away or later
        // from the keystore callback.
        val initStartChatService = { ->
            val intent = Intent(this, ESChatService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "init startForegroundService")
                startForegroundService(intent)
            } else {
                Log.i(TAG, "init startService")
                startService(intent)
            }
            Log.i(TAG, "init bind")
            ESChatServiceConnection.bind(this@PttApp)
        }

        // When no key exists, starting and binding wait until CoreServiceManager invokes the
        // callback, but the configuration listener below is still added immediately.
        if (!KeyStoreHelper.keyExists()) {
            Log.i(TAG, "startESChatService keystore not ready")
            CoreServiceManager.createKeyStore(this, object : VoidCallback {
                override fun call() {
                    initStartChatService()
                }
            })
        }
        else {
            initStartChatService()
        }

        configurationManager.addListener(this)
    }

    override fun androidInjector(): AndroidInjector<Any> = dispatchingAndroidInjector

    private companion object {
        const val TAG = "PTTAPP"
    }

    /**
     * These two handlers run only for a lifecycle this object observes: pausing sets common.ready
     * to true and resuming sets it back to false.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun pttActivityBackground() {
        common.ready = true
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun pttActivityForeground() {
        common.ready = false
    }

    override fun onConfigurationChanged(configuration: Configuration?) {
        // feature key 23 switches the channel listeners on or off
        if (configuration?.featureKeys?.get(23) == true) {
            channelCoreUseCase.registerListeners()
        }
        else {
            channelCoreUseCase.unregisterListeners()
        }
    }
}
