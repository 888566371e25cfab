/*
 * Passes every group list emitted by the observed LiveData to the act fragment, which rebuilds its
 * group spinner from it; the type parameter T is never used.
 */
package app.ui.listeners;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.ActFragment;
import com.milalia.eptt.core.common.GroupList;

public final class ActGroupListObserver<T> implements Observer<GroupList> {
    public final ActFragment fragment;

    public ActGroupListObserver(ActFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(@NonNull GroupList groupList) {
        fragment.updateGroupSpinner(groupList);
    }
}
