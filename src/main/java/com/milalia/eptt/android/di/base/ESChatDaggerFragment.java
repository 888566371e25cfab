/*
 * Fragment base that runs Dagger injection in onAttach and exposes the injected dispatching
 * injector and UI tunables. Injection errors are ignored, so the two getters check their fields
 * and throw UninitializedPropertyAccessException when injection did not fill them. Call the
 * getters only after onAttach has run.
 */
package com.milalia.eptt.android.di.base;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.tunables.TunableConfig;
import app.drawer.dsl.ViewUtils;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base fragment that performs Dagger injection when attached.
 */
public abstract class ESChatDaggerFragment extends Fragment implements HasAndroidInjector {

    public DispatchingAndroidInjector<Object> dispatchingAndroidInjector;

    public TunableConfig uiTunables;

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        try {
            // Runs before super.onAttach so subclasses see injected fields during the base attach.
            ViewUtils.INSTANCE.injectFragment(this);
        } catch (Exception ex) {
            // Injection failures are ignored.
        }

        super.onAttach(context);
    }

    /**
     * Throws rather than returning null when injection failed or attach has not happened yet.
     */
    public final TunableConfig getUiTunables() {
        TunableConfig uiTunables = this.uiTunables;
        if (uiTunables != null) {
            return uiTunables;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("uiTunables");
            throw null;
        }
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        DispatchingAndroidInjector<Object> dispatchingAndroidInjector = this.dispatchingAndroidInjector;
        if (dispatchingAndroidInjector == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dispatchingAndroidInjector");
            throw null;
        }

        return dispatchingAndroidInjector;
    }
}
