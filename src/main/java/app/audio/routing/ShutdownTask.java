package app.audio.routing;

/**
 * Updates location, then pushes the core service states with notify false.
 */
public final class ShutdownTask implements Runnable
{
    public final CoreServiceManager service;

    public ShutdownTask(CoreServiceManager service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        CoreServiceManager host = this.service;
        host.updateLocation();
        host.updateCoreServiceStates(false);
    }
}
