package app.eventqueue;

import ptt.error.ListSyncException;
import app.core.api.AppLog;
import app.core.api.LocationClientOptions;

import java.util.Vector;

/**
 * Put events here to process them serially.
 *
 * An event takes as long as it takes, and then the next one is processed.
 */
final public class EventQueue implements Runnable {

    public LocationClientOptions dispatcher; //Only for timekeeping

    /** The observer listener */
    public EventQueueObserver listener = null;

    /** The events in the queue  */
    public final Vector<Event> events = new Vector<Event>();

    public enum QueueState {
        /** We are starting up */
        STARTUP,
        /** The normal everyday case */
        RUNNING,
        /** The event queue has encountered an irrecoverable error and has exited */
        DIED
    }

    /** Our current state */
    public QueueState state = QueueState.STARTUP;

    public boolean synchronous = false;

    public static interface EventQueueObserver {
        void onSlowEvent(long delay);

        void onQueueDied(int reason, String detail);
    }

    public final class EmptyEventQueueListener implements LocationClientOptions.TimerObserver {
        public void timerExpired(LocationClientOptions.BusyTimeout t) { enqueue(new TimerEvent(t)); }
    }

    public EventQueue(LocationClientOptions dispatcher, boolean synchronous) {
        final EmptyEventQueueListener eeql = new EmptyEventQueueListener();
        this.dispatcher = dispatcher;
        dispatcher.addTimerObserver(eeql);
        this.synchronous = synchronous;
    }

    /**
     * @param event The event to be processed.
     */
    public void enqueue(Event event) {
        // In synchronous mode the event runs on the caller's thread and queuedTime is never set.
        if (this.synchronous) {
            event.process(); // Don't queue it.
        } else {
            if (state == QueueState.DIED) {
                AppLog.debug0(1, "EQ: EventQueue died");
            } else {
                // Adding and notifying under the vector's lock wakes run() if it is waiting for
                // events.
                synchronized(events) {
                    event.queuedTime = this.dispatcher.currentTimeMillis();
                    events.addElement(event);
                    events.notifyAll();
                }
                // Only logs: an event running over 1000 ms is reported each time another event is
                // queued behind it.
                if (this.currentEvent != null) {
                    final long now = this.dispatcher.currentTimeMillis();
                    final long delta = now - this.eventStartTime;
                    if (delta > 1000) {
                        AppLog.debug4(1, "EQ: current event ", this.currentEvent, " has been processing for ", delta, "ms");
                    }
                }
            }
        }
    }

    /** When the queue started processing the current event */
    public long eventStartTime;
    public Event currentEvent = null;

    @Override
    public void run() {
        Event event = null ;
        AppLog.debug0(8, "EQ: start");

        state = QueueState.RUNNING;

        while (state == QueueState.RUNNING) {
        try {
            synchronized(events) {
                // The loop rechecks after each wakeup so spurious wakeups do not take an event
                // from an empty queue.
                while (events.isEmpty() && state == QueueState.RUNNING) {
                    try {
                        events.wait();
                    } catch (InterruptedException ie) {
                        AppLog.debug1(1, "EQ: ", ie.toString());
                        // An interrupt ends the queue for good; DIED stops both loops.
                        state = QueueState.DIED;
                    }
                }
            }

            // The queue is drained without holding the lock, so new events can be added while
            // events are processed.
            while (!events.isEmpty()) {

                synchronized(events) {
                    event = (Event) events.firstElement();
                    events.removeElement(event);
                }

                // Time the event waited in the queue, measured from queuedTime set in enqueue.
                final long cpu1 = this.dispatcher.currentTimeMillis()-event.queuedTime;
                if (cpu1 > 1000) {
                    AppLog.debug3(1, "EQ: took ", cpu1, " ms to call process on event ", event);
                    this.listener.onSlowEvent(cpu1);
                }
                this.eventStartTime = this.dispatcher.currentTimeMillis() ;
                currentEvent = event;
                // An exception thrown by an event reaches the catch blocks below, marks the queue
                // DIED and reports it, ending run.
                event.process();
                currentEvent = null;
                final long cpu2 = this.dispatcher.currentTimeMillis()-eventStartTime;

                if (cpu2 > 1000 ) {
                    AppLog.debug3(1, "EQ: took ", cpu2, " ms to process event ", event);
                }
            }


        } catch (ListSyncException se) {
            final String eventname = event != null ? event.toString() : "";
            AppLog.debug3(1, "EQ: run KIE: ", se.toString(), " for ", eventname);

            se.printStackTrace();
            // After DIED, enqueue drops new events and the outer loop exits.
            state = QueueState.DIED;

            this.listener.onQueueDied(1,se.toString());
        } catch (Exception e) {
            final String eventname = event != null ? event.toString() : "";
            AppLog.debug3(1, "EQ: run E: ", e.toString(), " for ", eventname);
            AppLog.exception(e);
            state = QueueState.DIED;
            this.listener.onQueueDied(0, e.toString());
        }

        } // end while(running)
        AppLog.debug0(8, "EQ: Exiting");
    }

    /** Base class for all events.
     *  These are queued in the eventQueue object and processed in turn.
     */
    abstract public static class Event {
        public long queuedTime;

        public Event() { /* nothing */ }
        public abstract void process();
     }

    /** Wrap a BusyTimeout in an Event so that it can be queued,
     * and run in the appropriate context.
     */
    final public class TimerEvent extends Event {
        public LocationClientOptions.BusyTimeout toRun;

        public TimerEvent(LocationClientOptions.BusyTimeout toRun) {
            super();
            this.toRun = toRun;
        }

        /** Call expired() on the enclosed timer */
        @Override
        public void process() {
            toRun.expired();
        }
     }

}
