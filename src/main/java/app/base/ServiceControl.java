/*
 * Button source that can be started with a control value, stopped, and given a Context.
 */
package app.base;

import android.content.Context;

public interface ServiceControl extends ButtonSource {
    void start(String controlValue);
    void stop();
    void setContext(Context context);
}
