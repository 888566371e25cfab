/*
 * Supplies the standard kotlinx coroutine dispatchers for main-thread, CPU-bound and blocking I/O
 * work through the DispatcherProvider interface.
 */
package app.dispatch;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class DefaultDispatcherProvider implements DispatcherProvider {
    @Override
    public CoroutineDispatcher main() {
        return Dispatchers.getMain();
    }

    @Override
    public CoroutineDispatcher defaultDispatcher() {
        return Dispatchers.getDefault();
    }

    @Override
    public CoroutineDispatcher io() {
        return Dispatchers.getIO();
    }
}
