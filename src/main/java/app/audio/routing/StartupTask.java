package app.audio.routing;

/**
 * Updates location, then pushes the core service states with notify true.
 */
public final class StartupTask implements Runnable
{
    public final CoreServiceManager.LocationStateListener task;

    public StartupTask(CoreServiceManager.LocationStateListener task)
    {
        this.task = task;
    }

    @Override
    public final void run()
    {
        CoreServiceManager.LocationStateListener listener = this.task;
        listener.manager.updateLocation();
        listener.manager.updateCoreServiceStates(true);
    }
}
