/*
 * Provider that builds a new AppViewStateManager on each get call; InstanceHolder keeps one shared
 * factory.
 */
package app.view.state;

import com.milalia.eptt.android.viewState.AppViewStateManager;

import javax.inject.Provider;

public final class AppViewStateManagerFactory implements Provider {
    @Override
    public Object get() {
        return new AppViewStateManager();
    }

    public static final class InstanceHolder {
        public static final AppViewStateManagerFactory INSTANCE = new AppViewStateManagerFactory();
    }
}
