package app.view.state;

import com.milalia.eptt.android.viewState.AppViewStateManager;

import w0.a.a_2;

/**
 * Provider that builds a new AppViewStateManager on each get call; it caches nothing.
 */
public final class AppViewStateManagerFactory implements a_2 {
    @Override
    public Object get() {
        return new AppViewStateManager();
    }

    /**
     * Holds the single shared factory, created the first time this class is loaded.
     */
    public static final class InstanceHolder {
        public static final AppViewStateManagerFactory INSTANCE = new AppViewStateManagerFactory();
    }
}
