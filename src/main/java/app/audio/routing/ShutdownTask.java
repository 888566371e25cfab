package app.audio.routing;

/**
 * Resets the core, then starts it again with false.
 */
public final class ShutdownTask implements Runnable
{
    public final ServiceHost service;

    public ShutdownTask(ServiceHost service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        ServiceHost host = this.service;
        host.resetCore();
        host.startCore(false);
    }
}
