/*
 * Interface for an extra display; implementations receive each new message text and every call
 * state change.
 */
package app.notify;

/**
 * An extra display that mirrors call state and new messages (ExtDisplayController drives the
 * Sonim external screen).
 */
public interface NotificationCallback {

    void showNewMessage(CharSequence msg);

    void updateCall(int callState, String currentUserName, boolean emergencyCall, boolean isInitiator);
}
