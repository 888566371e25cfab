/*
 * Splash screen fragment: it inflates the splash layout through data binding and fills in the
 * version text.
 */
package com.milalia.eptt.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import app.ui.binding.SplashBinding;

import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.jcommon.Debugger;

public final class SplashFragment extends BaseFragment {
    public SplashBinding binding;

    public SplashFragment() {
        // Hands the splash view state to BaseFragment.
        super(ViewState.SplashViewState.INSTANCE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Debugger.i("PTT", "onCreateView: Splash");
        // attachToRoot is false, so the container only supplies layout parameters; the inflated
        // root is returned from onCreateView and the framework attaches it.
        SplashBinding binding = (SplashBinding) DataBindingUtil.inflate(inflater,
                com.bluebirdcorp.eptt.android.R.layout.splash_frag, container, false, null);
        // Binds the view lifecycle owner before the version text is set so the layout is populated.
        binding.setLifecycleOwner(getViewLifecycleOwner());

        final TextView version = binding.version;
        version.setText(getVersionString());

        // The binding is stored only after it has been fully set up, so other code sees a finished
        // binding in this field.
        this.binding = binding;
        return binding.getRoot();
    }
}
