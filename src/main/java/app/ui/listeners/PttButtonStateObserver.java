/*
 * Logs each PttState from the use case, then forwards it to the updater together with the button
 * this observer was built for.
 */
package app.ui.listeners;

import android.widget.Button;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.PttButtonUpdater;
import com.milalia.eptt.android.viewmodel.PttButtonUseCase;
import com.milalia.eptt.jcommon.Debugger;

public final class PttButtonStateObserver<T> implements Observer<PttButtonUseCase.PttState> {
    public final PttButtonUpdater pttListener;
    public final Button button;

    public PttButtonStateObserver(final Button button, final PttButtonUpdater pttListener) {
        this.button = button;
        this.pttListener = pttListener;
    }

    @Override
    public void onChanged(PttButtonUseCase.PttState pttState) {
        Debugger.i("TABFRG", "setupPttButton : current ptt state in tab fragment is " + pttState);
        // The observer does no styling itself, and updateButton decides how the button shows the
        // state.
        pttListener.updateButton(button, pttState);
    }
}
