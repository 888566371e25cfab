/*
 * Builder receives the Application, build returns the component, and inject fills a PttApp's
 * fields.
 */
package app.di.component;

import android.app.Application;

import com.milalia.eptt.android.PttApp;

/**
 * The application's object graph: built once from the Application by PttApp.onCreate, it sets
 * PttApp's injected fields; activities and fragments are injected through the
 * DispatchingAndroidInjector it hands to PttApp.
 */
public interface AppComponent {

    void inject(PttApp app);

    interface Builder {
        Builder application(Application application);

        AppComponent build();
    }
}
