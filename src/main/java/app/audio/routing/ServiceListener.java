/*
 * Base for service callbacks with empty default bodies, so a subclass overrides only the events it
 * handles.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;

public abstract class ServiceListener
{
    public void onStatus(int code, String status)
    {
    }

    public void onCode(int code)
    {
    }

    public void onList(List list)
    {
    }

    public void onDevice(ListManager device)
    {
    }

    public void onStart()
    {
    }

    /**
     * The two boolean callbacks return false unless a subclass overrides them.
     */
    public boolean onConfirm(boolean vibrate)
    {
        return false;
    }

    public boolean canRetry()
    {
        return false;
    }

    public void onReady()
    {
    }

    public void onState(int state)
    {
    }

    public void onConfigChanged(Configuration cfg)
    {
    }

    public void onAlert(String title, String text)
    {
    }

    public void onProcessingDelay()
    {
    }

    public void onGroupListAvailable()
    {
    }

    public void onMessageAvailable()
    {
    }

    public void onLmrInitComplete()
    {
    }

    public void onRingStateChange(int state)
    {
    }

    public void onEmailSupportCompleted()
    {
    }
}
