package app.ui.observers;

import androidx.lifecycle.Observer;

import app.viewmodel.ActivationViewModel;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Moves sign-in into the SIGNING_IN UI state, then opens the OAuth fragment for the request's URL
 * and method.
 */
public final class OAuthResultObserver<T> implements Observer {
    public final PttActivity activity;

    public OAuthResultObserver(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object o) {
        ActivationViewModel.AuthRequest it = (ActivationViewModel.AuthRequest) o;
        Debugger.i("PTT", "oauth observer handling");
        // The state is set before navigating, so the sign-in UI already reflects the attempt when
        // the fragment appears.
        this.activity.getSignInController().setUiState("SIGNING_IN");
        FragmentActivityExtKt.navigateToOAuthFragment$default(this.activity, it.url, it.method, false, 4);
    }
}
