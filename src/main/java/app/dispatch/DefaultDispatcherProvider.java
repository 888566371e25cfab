package app.dispatch;

import y0.a.e0;
import y0.a.t1.l;
import y0.a.w;

/**
 * Fixed dispatchers taken from the coroutine library's own static instances.
 */
public final class DefaultDispatcherProvider implements DispatcherProvider {
    @Override
    public w main() {
        return l.b;
    }

    @Override
    public w defaultDispatcher() {
        return e0.a;
    }

    @Override
    public w io() {
        return e0.b;
    }
}
