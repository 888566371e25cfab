package app.audio.routing;

/**
 * Runnable for the single-press timer: while the call manager has calls, it ends them all with
 * reason 2, as a single press does.
 */
public final class PowerCheckTask implements Runnable
{
    public final CoreServiceManager task;

    public PowerCheckTask(CoreServiceManager task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        CoreServiceManager retryTask = this.task;
        if (retryTask.callManager.hasCalls())
        {
            retryTask.callManager.endAllCalls(2, false);
        }
    }
}
