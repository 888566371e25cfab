package app.presence.listener;

/**
 * Receives the presence states the server reports for the contact and group lists.
 */
public interface PresenceListener {
}
