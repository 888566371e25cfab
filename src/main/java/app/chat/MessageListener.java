/*
 * Declares the callbacks for message events: new messages, send results, content updates and
 * delivery status.
 */
package app.chat;

public interface MessageListener {

    void onNewMessage(NewMessage newMessages);
    void onMessageSent(MessageSent messageSentInfo);
    void onMessageUpdate(MessageUpdate messageUpdate);
    void onMessageStatus(MessageDelivery messageDelivery);
}
