/*
 * Marker interface for controllers handed out by an AccProvider.
 */
package app.mirimex.listener;

public interface AccController {

}
