/*
 * Turns engine callbacks into MessageListener events: onState into updates, onPacket into delivery
 * status, onMetrics into send results and onBatch into new messages. While listener is null, every
 * event is dropped, so it must be set before callbacks arrive. Errors are ignored.
 */
package app.chat;

import app.audio.routing.EventCallbacks;
import app.base.PttMetaData;

public final class MessageListenerAdapter extends EventCallbacks {

    public MessageListener listener;

    public MessageListenerAdapter() {
    }

    @Override
    public void onError(int not_used, String reason) {
        // ignore
    }

    @Override
    public void onState(PttMetaData message) {
        if (listener != null) {
            listener.onMessageUpdate(new MessageUpdate(message));
        }
    }

    @Override
    public void onPacket(long contextId, long mid, int size, int numDelivered, int numOpened) {
        if (listener != null) {
            listener.onMessageStatus(new MessageDelivery(contextId, mid, size, numDelivered, numOpened));
        }
    }

    @Override
    public void onMetrics(long contextId, long tmpId, long mid, int len) {
        if (listener != null) {
            listener.onMessageSent(new MessageSent(contextId, tmpId, mid, len));
        }
    }

    @Override
    public void onBatch(long contextId, long[] mids) {
        // A null or empty batch of ids produces no new-message event.
        if (mids != null && mids.length != 0) {
            if (listener != null) {
                listener.onNewMessage(new NewMessage(contextId, mids));
            }
        }
    }
}
