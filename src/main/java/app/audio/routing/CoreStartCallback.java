/*
 * Callback run once key creation is done: it logs, then starts the core messaging service with the
 * stored context and startAfterKeys flag.
 */
package app.audio.routing;

import android.content.Context;
import android.util.Log;

import app.call.event.LogObserver;

import com.milalia.eptt.android.service.ESChatService;

public final class CoreStartCallback implements VoidCallback {
    public final Context context;
    public final boolean startAfterKeys;

    public CoreStartCallback (Context context, boolean startAfterKeys) {
        this.context = context;
        this.startAfterKeys = startAfterKeys;
    }

    @Override
    public final void call() {
        Log.e(LogObserver.TAG, "Done creating keys. Start core");
        // The flag is passed through unchanged; what it does is decided inside startESChatService.
        ESChatService.startESChatService(context, startAfterKeys);
    }
}
