/*
 * Holds two SingleEvent holders, one for a CallItem and one for a ViewState, plus a
 * MutableLiveData that keeps the selected group entry. All three are created with the view model
 * and are final, so observers can keep references to them.
 */
package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.audio.routing.CallItem;
import app.ui.status.SingleEvent;

import com.milalia.eptt.android.viewState.ViewState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

/*The SharedViewModel provides communication between fragments.*/
public final class SharedFragmentViewModel extends ViewModel {
    public final SingleEvent<CallItem> groupsLiveData  = new SingleEvent<>();
    public final SingleEvent<ViewState> viewStateLiveData = new SingleEvent<>();
    public final MutableLiveData<GroupList.Entry> selectedGroupLiveData = new MutableLiveData<>();

    public SharedFragmentViewModel() {
        Debugger.i("SHAREDFRGVM", "init");
    }
}
