package app.audio.routing;

/**
 * Resets the core, then starts it again with true.
 */
public final class StartupTask implements Runnable
{
    public final ServiceHost.LocationStateListener task;

    public StartupTask(ServiceHost.LocationStateListener task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        ServiceHost.LocationStateListener listener = this.task;
        listener.this$0.resetCore();
        listener.this$0.startCore(true);
    }
}
