/*
 * Device exposing an integer state and accepting a state listener, which declares no callbacks.
 */
package app.base;

public interface StatefulDevice {
    public interface StateListener {
    }

    void setListener(StateListener listener);

    int getState();
}
