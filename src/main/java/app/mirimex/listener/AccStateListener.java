/*
 * Empty callback type that CommonAccController stores on register.
 */
package app.mirimex.listener;

public interface AccStateListener {


}
