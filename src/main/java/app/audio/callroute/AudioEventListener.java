package app.audio.callroute;

/**
 * Marker interface with no members.
 */
public interface AudioEventListener {
}
