/*
 * Runnable that reports a message whose content could not be stored. It calls the listener's
 * onFrame with the context id, the message's mid and the fixed codes 1 and 4.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.Message;

public final class MessageFailedTask implements Runnable {

    public final EventCallbacks listener;
    public final long contextId;
    public final Message message;

    public MessageFailedTask(EventCallbacks listener, long contextId, Message message) {
        this.listener = listener;
        this.contextId = contextId;
        this.message = message;
    }

    @Override
    public final void run() {
        listener.onFrame(contextId, 1, message.mid, 4);
    }
}
