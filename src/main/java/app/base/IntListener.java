/*
 * Callback for one integer value; IntEventReceiver holds one.
 */
package app.base;

public interface IntListener {
    void onValue(int value);
}
