package app.audio.routing;

/**
 * Runnable for a retry task: while the power monitor is active, it moves it to state 2 with false.
 */
public final class PowerCheckTask implements Runnable
{
    public final ServiceHost.RetryTask task;

    public PowerCheckTask(ServiceHost.RetryTask task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        ServiceHost.RetryTask retryTask = this.task;
        if (retryTask.this$0.powerMonitor.isActive())
        {
            retryTask.this$0.powerMonitor.setState(2, false);
        }
    }
}
