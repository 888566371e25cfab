/*
 * Contract for supplying a debug subject, an application name and an Android context.
 */
package app.audio.routing;

import android.content.Context;

public interface AppDescriptor {

    String getDebugSubject();
    String getApplicationName();
    void setContext(Context context);
}
