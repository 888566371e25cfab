/*
 * On every global layout pass, checks that the activation fragment's keyboardListener has been set
 * and throws UninitializedPropertyAccessException when it is null. Otherwise it does nothing.
 */
package app.ui.listeners;

import android.view.ViewTreeObserver;

import com.milalia.eptt.android.fragment.ActivationFragment;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ActivationFragment fragment;

    public KeyboardLayoutListener(ActivationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onGlobalLayout() {
        if (fragment.keyboardListener == null) {
            Intrinsics.throwUninitializedPropertyAccessException("keyBoardListener");
            throw null;
        }
    }
}
