/*
 * Provider returning a new NewMessageIconManager on each get. InstanceHolder keeps one shared
 * factory instance, created when the holder class is initialized.
 */
package app.drawer.dsl;

import com.milalia.eptt.android.managers.NewMessageIconManager;

import javax.inject.Provider;

public final class NewMessageIconManagerFactory implements Provider<NewMessageIconManager> {
    @Override
    public NewMessageIconManager get() {
        return new NewMessageIconManager();
    }

    public static final class InstanceHolder {
        public static final NewMessageIconManagerFactory instance = new NewMessageIconManagerFactory();
    }
}
