package app.ui.observers;

import androidx.lifecycle.Observer;

import app.viewmodel.ActivationViewModel;

import com.milalia.eptt.android.PttActivity;
import com.milalia.eptt.android.util.ext.FragmentActivityExtKt;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Marks the activation as pending, then opens the OAuth fragment for the request's URL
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
        // The flag is set before navigating, so the attempt is already pending when the fragment
        // appears.
        this.activity.getActivationViewModel().activationPending = true;
        FragmentActivityExtKt.navigateToOAuthFragment(this.activity, it.url, it.method, false);
    }
}
