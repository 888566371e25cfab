package app.dispatch;

import y0.a.w;

/**
 * Hands out the coroutine dispatchers so callers can be given other ones in place of the fixed
 * defaults.
 */
public interface DispatcherProvider {
    w main();

    w defaultDispatcher();

    w io();
}
