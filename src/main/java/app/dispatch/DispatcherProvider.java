/*
 * Lets callers obtain the main, default and I/O coroutine dispatchers without naming Dispatchers
 * directly.
 */
package app.dispatch;

import kotlinx.coroutines.CoroutineDispatcher;

public interface DispatcherProvider {
    CoroutineDispatcher main();

    CoroutineDispatcher defaultDispatcher();

    CoroutineDispatcher io();
}
