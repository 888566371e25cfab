/*
 * Tracks the current call on the in-call screen. Each non-null call item becomes the fragment's
 * current call, the title is refreshed, and the push-to-talk button use case receives the same
 * call. A null item changes nothing.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import app.audio.routing.CallItem;
import com.milalia.eptt.android.fragment.InCallScreenFragment;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;

import kotlin.jvm.internal.Intrinsics;

public final class PttStateObserver<T> implements Observer<CallItem> {
    public final InCallScreenFragment fragment;

    public PttStateObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(CallItem callItem) {
        CallItem callItem2 = callItem;
        if (callItem2 != null) {
            InCallScreenFragment inCallScreenFragment = this.fragment;
            inCallScreenFragment.setCurrentCall(callItem2);
            this.fragment.updateTitle();
            PttButtonUseCase pttButtonUseCase = this.fragment.pttButtonUseCase;
            // pttButtonUseCase is late-initialised. If it is still unset, the fragment's call and
            // title have already been updated by the time this throws.
            if (pttButtonUseCase != null) {
                pttButtonUseCase.updateCurrentCall(callItem2);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("pttButtonUseCase");
                throw null;
            }
        }
    }
}
