/*
 * View model that only keeps the connection facade it is given and logs under the VIVM tag when
 * created.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import app.call.ConnectionFacade;
import com.milalia.eptt.jcommon.Debugger;

public final class MessageViewModel extends ViewModel {
    public final ConnectionFacade commonUseCase;

    public MessageViewModel(ConnectionFacade commonUseCase) {
        super();
        this.commonUseCase = commonUseCase;
        Debugger.i("VIVM", " messageVm Is defined here");
    }
}
