/*
 * Reacts to the result of adding a contact to a group: Success shows a one-button dialog, and
 * Failure logs the error resource id and shows that string as a toast. Any other state is ignored.
 */
package app.ui.listeners;

import android.content.Context;

import androidx.lifecycle.Observer;

import app.viewmodel.AddContactGroupViewModel;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.di.base.BaseFragment;
import com.milalia.eptt.android.fragment.AddContactToGroupFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.ptt.util.LogUtil;

public final class AddContactToGroupObserver<T> implements Observer<AddContactGroupViewModel.ListActionState> {
    public final AddContactToGroupFragment fragment;

    public AddContactToGroupObserver(AddContactToGroupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(AddContactGroupViewModel.ListActionState listActionState) {
        if (listActionState instanceof AddContactGroupViewModel.ListActionState.Success) {
            Debugger.i("ACTGF", " success adding the group member");
            // The OK callback only returns Unit, so pressing it closes the dialog with no further
            // action.
            fragment.getDialogFactory().showYesDialog(
                    fragment.getString(R.string.contact_added_to_group),
                    fragment.getString(R.string.contact_added_to_grp_des),
                    fragment.getString(R.string.ok),
                    () -> kotlin.Unit.INSTANCE,
                    "TAG_CONTACT_ADDED_TO_GROUP");
        } else if (listActionState instanceof AddContactGroupViewModel.ListActionState.Failure) {
            Debugger.w("ACTGF", LogUtil.newMessage("error adding the group member errorResId=").append(((AddContactGroupViewModel.ListActionState.Failure) listActionState).errorResId).toString());
            // getContext returns null when the fragment is not attached, so the toast is skipped
            // then; the warning is logged either way.
            Context context = fragment.getContext();
            if (context != null) {
                fragment.showToast(context.getString(((AddContactGroupViewModel.ListActionState.Failure) listActionState).errorResId));
            }
        }
    }
}
