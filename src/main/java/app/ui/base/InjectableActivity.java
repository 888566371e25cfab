/*
 * A base activity that runs Dagger injection through ViewUtils.injectActivity before
 * super.onCreate, and exposes the injected androidInjector for HasAndroidInjector. If injection
 * throws a RuntimeException, the activity logs it and finishes, but super.onCreate still runs.
 */
package app.ui.base;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import app.drawer.dsl.ViewUtils;

import com.milalia.eptt.jcommon.Debugger;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import androidx.appcompat.app.AppCompatActivity;

public abstract class InjectableActivity extends AppCompatActivity implements HasAndroidInjector {

    public DispatchingAndroidInjector<Object> androidInjector;

    public ViewModelProvider.Factory viewModelFactory;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        try {
            // Injection comes before super.onCreate so that fragments restored during
            // super.onCreate can already reach this activity's injector.
            ViewUtils.INSTANCE.injectActivity(this);
        } catch (final RuntimeException e) {
            Debugger.e("BA", "Fail onCreate inject: " + e);
            // After finish() the code falls through to super.onCreate, which Android requires to
            // be called in every case.
            finish();
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * May return null when injection failed in onCreate.
     */
    @Override public AndroidInjector<Object> androidInjector() {
        return androidInjector;
    }
}
