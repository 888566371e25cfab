/*
 * Gives the engine an event thread of its own and defines the task types that carry service
 * requests onto it. The constructor starts the thread at once. Each task captures its arguments in
 * final fields, and TaskQueue.post wraps a task in an EventQueue.Event. The task's run method, and
 * with it one of the abstract engine methods a subclass implements, executes when the queue
 * processes that event. Fields such as sessionState, msgManager and locManager are plain public
 * fields with no locking of their own.
 */
package app.core;

import app.callbacks.SessionListener;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.core.api.PlatformContext;
import app.eventqueue.EventQueue;
import app.location2.LocationManager2;
import app.messaging.MessageManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.recording.VoiceBurstRecorder;

/**
 * The engine façade the Android service talks to. Every request is posted as a task on the
 * task queue and runs on the engine's event thread, so the engine state is only touched there.
 * The engine itself (app.callmanager.CallManager) does the work.
 */
public abstract class CoreEngine implements SessionListener {

    /** The engine's serial event thread. */
    public final EventQueue eventQueue;

    /** Posts tasks onto the event thread. */
    public final TaskQueue taskQueue = new TaskQueue();

    /** The platform the engine runs on; null once the engine is gone. */
    public PlatformContext nativeContext;

    /** True from the start of a session until it has stopped. */
    public boolean registered = false;

    /** The session state, one of com.milalia.eptt.core.common.SessionState. */
    public int sessionState = 0;

    /** The messaging web service client; null while the server grants no messaging. */
    public MessageManager msgManager = null;

    /** The location manager web service client; null until the server's version allows it. */
    public LocationManager2 locManager = null;

    /**
     * The event thread is started here, before any subclass constructor body runs, so tasks may be
     * posted from then on.
     */
    protected CoreEngine(PlatformContext platform, LocationClientOptions timers) {
        nativeContext = platform;
        eventQueue = new EventQueue(timers, false);
        Thread thread = new Thread(eventQueue, "CoreEngine");
        thread.start();
    }

    public final class TaskQueue {
        public void post(final Runnable task) {
            // Each post creates a new event; the Runnable runs only from the queue's process call,
            // never on the posting thread.
            eventQueue.enqueue(new EventQueue.Event() {
                @Override
                public void process() {
                    task.run();
                }
            });
        }
    }

    // Work done on the event thread by the engine
    public abstract void provisionActivate(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platformInfo, ServiceStates states);

    /**
     * Receives the arguments of a ProvisionRegisterTask, on the event thread when that task was
     * posted there.
     */
    public abstract void provisionRegister(Configuration config, PlatformInfo platformInfo, ServiceStates states, Configuration.ProvisionInfo provisionInfo);

    /**
     * Receives the arguments of a ProvisionRequestConfigTask, on the event thread when that task
     * was posted there.
     */
    public abstract void provisionRequestConfig(Configuration.ProvisionInfo provisionInfo, PlatformInfo platformInfo, ServiceStates states);

    public abstract void updateServiceStates(ServiceStates states);

    /**
     * Stops the session. With deregister set the server is told first and the session stops once
     * it has answered; otherwise it stops at once.
     */
    public abstract void requestNetworkChange(boolean deregister);

    /** Sets the location source for registration and reports; null stops location reporting. */
    public abstract void registerLocation(LocationProvider provider);

    /** Sets the recorder that captures call voice; null stops capturing. */
    public abstract void setCallCapture(VoiceBurstRecorder recorder);

    /** Activates the device with an activation code. */
    public final class ProvisionActivateTask implements Runnable {
        /**
         * The arguments are copied into final fields when the task is built, so reassigning the
         * caller's variables later does not reach the engine; the objects they refer to are
         * shared.
         */
        public final String provisionUrl;
        public final String brandedDomain;
        public final String activationCode;
        public final PlatformInfo platformInfo;
        public final ServiceStates states;

        public ProvisionActivateTask(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platformInfo, ServiceStates states) {
            this.provisionUrl = provisionUrl;
            this.brandedDomain = brandedDomain;
            this.activationCode = activationCode;
            this.platformInfo = platformInfo;
            this.states = states;
        }

        @Override
        public void run() {
            // Only the provisioning URL is logged; the other arguments are not.
            AppLog.debug1(8, "CE: ProvisionActivateTask: ", provisionUrl);
            provisionActivate(provisionUrl, brandedDomain, activationCode, platformInfo, states);
        }
    }

    /** Registers a provisioned device with its stored configuration. */
    public final class ProvisionRegisterTask implements Runnable {
        public final Configuration config;
        public final PlatformInfo platformInfo;
        public final ServiceStates states;
        public final Configuration.ProvisionInfo provisionInfo;

        public ProvisionRegisterTask(Configuration config, PlatformInfo platformInfo, ServiceStates states, Configuration.ProvisionInfo provisionInfo) {
            this.config = config;
            this.platformInfo = platformInfo;
            this.states = states;
            this.provisionInfo = provisionInfo;
        }

        @Override
        public void run() {
            AppLog.debug0(8, "CE: ProvisionRegisterTask");
            provisionRegister(config, platformInfo, states, provisionInfo);
        }
    }

    /** Fetches the configuration of a provisioned device that has none yet. */
    public final class ProvisionRequestConfigTask implements Runnable {
        public final Configuration.ProvisionInfo provisionInfo;
        public final PlatformInfo platformInfo;
        public final ServiceStates states;

        public ProvisionRequestConfigTask(Configuration.ProvisionInfo provisionInfo, PlatformInfo platformInfo, ServiceStates states) {
            this.provisionInfo = provisionInfo;
            this.platformInfo = platformInfo;
            this.states = states;
        }

        @Override
        public void run() {
            AppLog.debug0(8, "CE: ProvisionRequestConfigTask");
            provisionRequestConfig(provisionInfo, platformInfo, states);
        }
    }

    /** Reports changed service states; null reports the states the session already holds. */
    public final class UpdateServiceStatesTask implements Runnable {
        /**
         * May be null; it is passed on unchanged.
         */
        public final ServiceStates states;

        public UpdateServiceStatesTask(ServiceStates states) {
            this.states = states;
        }

        @Override
        public void run() {
            AppLog.debug0(8, "CE: UpdateServiceStatesTask");
            updateServiceStates(states);
        }
    }
}
