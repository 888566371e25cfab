/*
 * Applies a contexts state event to the four map context buttons, falling back to the fragment's
 * defaultButtonStates when the event is null. Each button is paired with one field of the state
 * and styled through setButtonState.
 */
package app.ui.listeners;

import android.widget.Button;

import androidx.lifecycle.Observer;

import app.map.model.ContextsStateEvent;
import app.ui.binding.MapContextsBaseBinding;
import com.milalia.eptt.android.fragment.MapContextsFragment;

import kotlin.jvm.internal.Intrinsics;

public final class MapContextButtonsObserver<T> implements Observer<ContextsStateEvent> {
    public final MapContextsFragment fragment;

    public MapContextButtonsObserver(final MapContextsFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(final ContextsStateEvent contextsState) {
        // A null event uses the static defaultButtonStates, so every button still gets a state.
        ContextsStateEvent state = contextsState == null ? MapContextsFragment.defaultButtonStates : contextsState;
        MapContextsBaseBinding binding = fragment.binding;
        // An unset binding throws UninitializedPropertyAccessException before any button changes.
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        Button allContacts = binding.allContactsButton;
        Intrinsics.checkNotNullExpressionValue(allContacts, "mapsContextBtnMenuAllContacts");
        fragment.setButtonState(allContacts, state.allContacts);
        Button inCall = binding.inCallButton;
        Intrinsics.checkNotNullExpressionValue(inCall, "mapsContextBtnMenuInCall");
        // The in-call button follows currentSelectedTxCall.
        fragment.setButtonState(inCall, state.currentSelectedTxCall);
        Button allSelectedContacts = binding.allSelectedContactsButton;
        Intrinsics.checkNotNullExpressionValue(allSelectedContacts, "mapsContextBtnMenuAllSelectedContacts");
        // The all-selected-contacts button follows the contacts field.
        fragment.setButtonState(allSelectedContacts, state.contacts);
        Button selectedGroup = binding.selectedGroupButton;
        Intrinsics.checkNotNullExpressionValue(selectedGroup, "mapsContextBtnMenuSelectedGroup");
        fragment.setButtonState(selectedGroup, state.group);
    }
}
