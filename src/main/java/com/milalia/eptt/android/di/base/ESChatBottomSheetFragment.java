/*
 * Bottom sheet dialog base that asks Dagger to inject its fields when it attaches and serves the
 * injected dispatching injector to its children.
 */
package com.milalia.eptt.android.di.base;

import android.content.Context;

import app.tunables.TunableConfig;
import app.drawer.dsl.ViewUtils;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dagger.android.AndroidInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.HasAndroidInjector;

import kotlin.jvm.internal.Intrinsics;

public abstract class ESChatBottomSheetFragment extends BottomSheetDialogFragment implements HasAndroidInjector {
    public DispatchingAndroidInjector<Object> dispatchingAndroidInjector;

    public TunableConfig uiTunables;

    @Override
    public void onAttach(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");

        // Any exception from injection is swallowed, so attaching goes on and the injected fields
        // can stay null.
        try {
            ViewUtils.INSTANCE.injectFragment(this);
        } catch (Exception ex) {
            // Injection failures are ignored.
        }

        // Injection runs before super.onAttach, so the fields are set before the base class attach
        // logic runs.
        super.onAttach(context);
    }

    @Override
    public AndroidInjector<Object> androidInjector() {
        DispatchingAndroidInjector<Object> dispatchingAndroidInjector = this.dispatchingAndroidInjector;
        // If injection did not set the injector, this throws UninitializedPropertyAccessException
        // rather than returning null.
        if(dispatchingAndroidInjector == null) {
            Intrinsics.throwUninitializedPropertyAccessException("dispatchingAndroidInjector");
            throw null;
        }

        return dispatchingAndroidInjector;
    }
}
