package app.dialog;

import com.milalia.eptt.android.dialog.DialogFactory;

import javax.inject.Provider;

/**
 * A creator is used for generating instances of DialogFactory.
 */
public final class DialogFactoryProvider implements Provider {

    /**
     * Each call builds a new DialogFactory; the provider keeps no state.
     */
    @Override
    public Object get() {
        return new DialogFactory();
    }

    /**
     * Shared provider instance, created lazily when this holder class is first loaded.
     */
    public static final class SingletonHolder {
        public static final DialogFactoryProvider INSTANCE = new DialogFactoryProvider();
    }
}
