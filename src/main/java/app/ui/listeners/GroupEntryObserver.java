/*
 * Reacts to a newly chosen group on the add-contacts screen. It logs the group, stores it as the
 * view model's selected group and loads its members, records it on the fragment, and writes the
 * screen title from the group's formatted name. The fragment's view model and binding must exist
 * by the time a value arrives.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.error.text.ContactNameFormatter;
import app.ui.binding.AddContactToGroupBinding;
import app.viewmodel.AddContactGroupViewModel;
import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.fragment.AddContactToGroupFragment;
import com.milalia.eptt.core.common.GroupList;
import app.ptt.util.LogUtil;

public final class GroupEntryObserver<T> implements Observer {

    public final AddContactToGroupFragment fragment;

    @Override
    public void onChanged(Object o) {
        GroupList.Entry entry = (GroupList.Entry) o;
        LogUtil.appendStringAndLog(LogUtil.newBuilder(" current passed group is "), entry.name, "ACTGF");

        AddContactToGroupFragment fragment = this.fragment;

        AddContactGroupViewModel addContactGroupViewModel = fragment.getAddContactViewModel();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(entry, "it");
        // A null view model throws a NullPointerException rather than skipping the update.
        if (addContactGroupViewModel == null) {
            throw null;
        }
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(entry, "groupEntry");

        // The group is stored in the view model before loadGroupMembers is called.
        addContactGroupViewModel.selectedGroup = entry;
        addContactGroupViewModel.loadGroupMembers();

        fragment.setSelectedGroup(entry);
        AddContactToGroupBinding binding = fragment.binding;
        if (binding != null) {
            TextView textView = binding.titleText;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(textView, "binding.txtContactGroupName");
            // The name suffix is empty when externalAlias is null or empty. With alias "K1" it is
            // aliasPrefix followed by "K1". formatName combines the suffix with the entry to make
            // the title argument.
            textView.setText(fragment.getString(R.string.add_contacts_to_group, LogUtil.formatName(entry, new StringBuilder(), entry.externalAlias == null || entry.externalAlias.length() == 0 ? "" : ContactNameFormatter.aliasPrefix + entry.externalAlias)));
        } else {
            // A missing binding throws UninitializedPropertyAccessException after the group has
            // already been stored and its members loaded.
            kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
    }

    public GroupEntryObserver(AddContactToGroupFragment fragment) {
        this.fragment = fragment;
    }
}
