/*
 * Refreshes the in-call screen's audio path icon whenever the observed list changes. The list
 * itself is never read; only the fact that it changed matters.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.InCallScreenFragment;

import java.util.ArrayList;

public final class InCallRefreshObserver<T> implements Observer<ArrayList> {
    public final InCallScreenFragment fragment;

    public InCallRefreshObserver(InCallScreenFragment inCallScreenFragment) {
        this.fragment = inCallScreenFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(ArrayList arrayList) {
        this.fragment.updateAudioPathIcon();
    }
}
