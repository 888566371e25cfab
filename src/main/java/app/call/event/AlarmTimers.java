/*
 * Keeps named countdown timers, each wrapped in an ExpiryTask and keyed by its expiry time in a
 * sorted map, and reports each expiry to one observer. setTimer arms a task in two ways: on a
 * thread pool executor, and through scheduleAlarm as an exact RTC wakeup alarm for the earliest
 * key, which broadcasts to the receiver class given to the constructor. A timer expires either
 * through ExpiryTask.run on the executor or through processExpired, which drains every key already
 * in the past. Changes to both maps happen under the lock on timersByExpiry. A timer whose
 * toString is "SampleTimer" holds a partial wake lock from setTimer until it expires or is
 * cancelled.
 */
package app.call.event;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import app.core.api.LocationClientOptions;
import app.ptt.util.LogUtil;

import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for turning alarms up alarms down.
 *
 */
public class AlarmTimers implements LocationClientOptions {

    public final AlarmManager alarmManager;
    public final ScheduledThreadPoolExecutor executor;
    /**
     * Maps each armed task to its executor future so the future can be cancelled; ExpiryTask.run
     * treats a task missing from this map as cancelled.
     */
    public final HashMap<ExpiryTask, ScheduledFuture<ExpiryTask>> pendingTimers = new HashMap<>(12);
    public final PendingIntent alarmIntent;
    /**
     * Keys are expiry times in milliseconds and must be unique, so firstKey is always the next
     * timer due; the map also serves as the lock for all timer state.
     */
    public final SortedMap<Long, ExpiryTask> timersByExpiry = new TreeMap<>();
    public final PowerManager powerManager;
    /**
     * Created lazily by the first "SampleTimer" and then reused.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Only one observer is kept; addTimerObserver replaces it.
     */
    public LocationClientOptions.TimerObserver observer = null;

    /**
     * Instantiate and initialize an alarm timers object.
     * @param context
     * @param receiver
     */
    public AlarmTimers(Context context, Class<?> receiver){


        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, receiver);
        intent.setAction("com.milalia.eptt.android.common.core.ALARM");

        // The same PendingIntent is used to set and to cancel the alarm, so cancel matches the
        // alarm that scheduleAlarm set.
        this.alarmIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);
        this.executor = new ScheduledThreadPoolExecutor(6);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Arming the watchdog here also runs processExpired, so an alarm 60 seconds ahead is set
        // before the constructor returns.
        setTimer(new WatchdogTimer(), 60 * 1000);

    }

    /**
     * Returns the app files directory as a string, or null when the context or getFilesDir is
     * null.
     */
    public static synchronized String getRootDirectory(Context context) {
        File result;
        if(context == null){
            Log.w("RU", "Fail getRootDirectory: null");
            result = null;
        } else {
            result = context.getFilesDir();
            if (result == null){
                Log.w("RU", "Fail getRootDirectory: root: dir=null");
            }
        }
        String retVal;
        if (result != null) {
            retVal = result.toString();
            Log.i("RU", "getDebugDirectoryName:" + retVal);
            return retVal;
        } else {
            return null;
        }


    }


    /**
     * Callers hold the timersByExpiry lock; cancel(false) lets a run already in progress finish,
     * and removing the entry makes a run that has not yet taken the lock log a warning and skip.
     */
    public final void cancelFuture(ExpiryTask timer) {
        ScheduledFuture<ExpiryTask> pendingTask = pendingTimers.get(timer);
        if (pendingTask != null) {
            pendingTask.cancel(false);
            pendingTimers.remove(timer);
        }
    }

    public long currentTimeMillis() { return System.currentTimeMillis(); }

    public void addTimerObserver(TimerObserver observer) {
        this.observer = observer;
    }

    /**
     * Does nothing if the timer is not armed. Otherwise it drops the task from both maps, then
     * either cancels the alarm when no timers remain or calls processExpired to fire overdue
     * timers and re-aim the alarm at the new first key.
     */
    public void cancelTimer(BusyTimeout timer) {

        synchronized (this.timersByExpiry) {
            ExpiryTask expiryTask = findTimer(timer);
            if (expiryTask != null) {
                if ("SampleTimer".equals(timer.toString())) {
                    Debugger.i("RU", "Disable wake lock");
                    if (wakeLock != null) {
                        if(wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    }
                }
                cancelFuture(expiryTask);
                timersByExpiry.remove(expiryTask.expiresAt);
                if (timersByExpiry.size() == 0) {
                    Debugger.i("RU", "CANCELING ALARM");
                    this.alarmManager.cancel(this.alarmIntent);
                } else {
                    processExpired();
                }
            }
        }
    }

    /**
     * Linear scan comparing by identity, so an equal but distinct BusyTimeout is not found;
     * returns null when there is no match.
     */
    public final AlarmTimers.ExpiryTask findTimer(BusyTimeout timer) {
        synchronized (this.timersByExpiry) {
            ExpiryTask searchTask = null;
            for (ExpiryTask task : this.timersByExpiry.values()) {
                if (task.timer == timer) {
                    searchTask = task;
                    break;
                }
            }
            return searchTask;
        }
    }

    /**
     * Example: interval 60000 at now 1,000,000 gives expiresAt 1,060,000. An already armed timer
     * reuses its ExpiryTask: the old future is cancelled and the old key removed before the new
     * time is stored. Always returns true.
     */
    public boolean setTimer(BusyTimeout timer, long interval) {
        synchronized (this.timersByExpiry) {
            ExpiryTask timerTask;
            timerTask = this.findTimer(timer);
            long now = System.currentTimeMillis();
            long expiresAt = now + interval;
            if (timerTask == null) {
                // create a new one
                timerTask = new ExpiryTask(timer, expiresAt);
            } else {
                cancelFuture(timerTask);
                timersByExpiry.remove(timerTask.expiresAt);
                timerTask.expiresAt = expiresAt;
            }
            Debugger.i("RU", "Setting timer " + timer + " for " + interval + ", expiresAt: "
                    + expiresAt);

            // If we are setting the timer to play "Sample, Sample" don't go to sleep until we stop.
            if (timer != null) {
                if ("SampleTimer".equals(timer.toString())) {

                    Debugger.i("RU", "Acquire wake lock");
                    if (wakeLock == null) {
                        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogObserver.TAG + ":TimerWakeLock");
                    }
                    if (!wakeLock.isHeld()) {
                        // Acquired without a timeout. It is released only by cancelTimer,
                        // processExpired, ExpiryTask.run or stopAllTimers.
                        wakeLock.acquire();
                    }
                }
            }

            // set real task, we'll be woken by the alarm manager
            this.pendingTimers.put(timerTask, (ScheduledFuture<ExpiryTask>) this.executor.schedule(timerTask, interval,
                    TimeUnit.MILLISECONDS));

            // handle duplicate entries: the displaced task moves one millisecond earlier
            ExpiryTask othertask;
            // The displacement chains. If 1,060,000 already holds A, A moves to 1,059,999 and is
            // put again. If that slot holds B, B moves to 1,059,998, and so on until a put finds a
            // free key.
            while ((othertask = this.timersByExpiry.put(expiresAt, timerTask)) != null) {
                Debugger.w("RU", "bumping timer " + othertask.timer + " down one");
                expiresAt--;
                othertask.expiresAt = expiresAt;
                timerTask = othertask;
            }
        }
        // Runs after the lock is released and takes it again, firing anything already overdue and
        // re-arming the alarm.
        this.processExpired();
        return true;
    }

    public void processExpired() {
        Debugger.i("RU", "handleAlarmIntent");
        synchronized (this.timersByExpiry) {
            Long now = System.currentTimeMillis();
            while (this.timersByExpiry.size() > 0) {
                Long firstKey = this.timersByExpiry.firstKey();
                // Strictly earlier only. With now 1000 and keys 990, 1000 and 1500, only 990 fires
                // and the loop stops at 1000, because later keys in the sorted map cannot be due.
                if (firstKey < now) {
                    ExpiryTask expiry = this.timersByExpiry.remove(firstKey);
                    cancelFuture(expiry);
                    long skew = now - firstKey;
                    Debugger.i("RU", "expiring timer " + expiry.timer.toString()
                            + ", was delayed by " + skew);

                    // If we are playing "Sample Sample" stop keeping the cpu awake.
                    if ("SampleTimer".equals(expiry.timer.toString())) {
                        Debugger.i("RU", "Disable wake lock");
                        if (wakeLock != null) {
                            if(wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                        }
                    }

                    if (this.observer != null) {
                        // Called while the lock is held. Observer code that calls setTimer or
                        // cancelTimer re-enters the lock, which Java monitors permit on the same
                        // thread.
                        this.observer.timerExpired(expiry.timer);
                    } else {
                        Debugger.e("RU", "observer was null " +
                                "when expiring timer " + expiry.timer.toString());
                    }
                } else {
                    break;
                }
            }
            // Re-aims the alarm at whatever is now the earliest key.
            scheduleAlarm();
        }
    }

    public boolean hasTimer(BusyTimeout timer) {
        return findTimer(timer) != null;
    }

    /**
     * setExactAndAllowWhileIdle needs API 23. The method does not lock, so callers hold the
     * timersByExpiry lock. With an empty map it leaves any existing alarm untouched.
     */
    @TargetApi(23)
    public final void scheduleAlarm() {
        if (this.timersByExpiry.size() > 0) {
            long delay = timersByExpiry.firstKey() - System.currentTimeMillis();
            StringBuilder msg = LogUtil.buildMessage("M SETTING ALARM TIMEOUT FOR: ")
                    .append(timersByExpiry.firstKey()).append(" in ").append(delay);
            LogUtil.logWithSuffix(msg, " ms", "RU");
            // The alarm uses the absolute first key; delay is only logged.
            this.alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                    this.timersByExpiry.firstKey(), alarmIntent);
        }
    }

    // Tears down this object's resources.
    public void stopAllTimers() {
        // Clears every timer, including the watchdog, which nothing here re-arms. It also cancels
        // the alarm and releases the wake lock but keeps the wake lock object for reuse.
        Debugger.i("RU", "stopAllTimers");
        synchronized (timersByExpiry){
            Iterator<AlarmTimers.ExpiryTask> it = pendingTimers.keySet().iterator();
            while(it.hasNext()){
                AlarmTimers.ExpiryTask timer = (AlarmTimers.ExpiryTask) it.next();
                ScheduledFuture<ExpiryTask> pendingTimer =
                        (ScheduledFuture<ExpiryTask>) pendingTimers.get(timer);
                pendingTimer.cancel(false);
                it.remove();
            }
            timersByExpiry.clear();
            this.alarmManager.cancel(this.alarmIntent);
            Debugger.i("RU", "Disable wake lock");
            if (wakeLock != null) {
                if(wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    public class WatchdogTimer extends BusyTimeout {

        public WatchdogTimer() {
            this.name = "WatchdogTimer";
        }

        @Override
        public void expired() {
            // The expired task has already left both maps, so this creates a fresh ExpiryTask 60
            // seconds ahead.
            setTimer(this, 60 * 1000);
        }
    }

    /**
     * Records timers are running and are identified by a Timer.
     *
     */
    public class ExpiryTask implements Runnable {

        /** The timer that we will expire. */
        public BusyTimeout timer;
        /** The millisecond timestamp to expire the timer at. guarded by AlarmTimers.this.timersByExpiry */
        public long expiresAt;

        /**
         * No equals or hashCode is defined, so pendingTimers matches tasks by identity.
         */
        public ExpiryTask(BusyTimeout timer, long expiresAt) {
            this.timer = timer;
            this.expiresAt = expiresAt;
        }


        /**
         * Runs on an executor thread and takes the same lock as the other paths, so it cannot
         * overlap processExpired firing the same task.
         */
        @Override
        public void run() {
            synchronized (AlarmTimers.this.timersByExpiry) {
                // Skip timers that were cancelled after being scheduled.
                boolean present = AlarmTimers.this.pendingTimers.containsKey(this);
                if (present) {
                    Debugger.i("RU", "expiring timer " + this.timer.toString());
                    // Removes by the task's current expiresAt, which the displacement loop in
                    // setTimer may have moved.
                    AlarmTimers.this.timersByExpiry.remove(this.expiresAt);
                    AlarmTimers.this.pendingTimers.remove(this);
                    if ("SampleTimer".equals(this.timer.toString()) && wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    // Unlike processExpired, this does not check observer for null.
                    AlarmTimers.this.observer.timerExpired(this.timer);
                } else {
                    Debugger.w("RU", "timer " + this.timer.toString()
                            + " no longer in active timers");
                }
            }
        }
    }
}
