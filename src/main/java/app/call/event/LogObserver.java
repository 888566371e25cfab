/*
 * Implements Debugger.Observer by sending each message to the Android log under one shared tag,
 * with s messages logged at info level.
 */
package app.call.event;

import android.util.Log;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Forwards Debugger output to the Android log under {@link #TAG}.
 */
public class LogObserver implements Debugger.Observer {

    /**
     * Public and mutable; AlarmTimers also builds its wake lock tag from it.
     */
    public static String TAG = "ESCHAT";

    @Override public void e(String message) { Log.e(TAG, message); }
    @Override public void w(String message) { Log.w(TAG, message); }
    @Override public void exception(String message, Throwable e) { Log.e(TAG, message, e); }
    @Override public void i(String message) { Log.i(TAG, message); }
    @Override public void s(String error) { Log.i(TAG, error); }
}
