/*
 * Takes each new group entry, logs its name, stores it as the fragment's current entry and then
 * has the fragment update itself with it.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.android.fragment.GroupMembersFragment;
import com.milalia.eptt.core.common.GroupList;

public final class GroupEntryObserver2<T> implements Observer<GroupList.Entry> {
    public final GroupMembersFragment fragment;

    public GroupEntryObserver2(final GroupMembersFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onChanged(GroupList.Entry entry) {
        Debugger.i("GMF", " the group entry passed here is " + entry.name);
        // The field is written before updateGroupEntry runs, so it already holds the new entry
        // during that call. A null entry throws earlier, at the log line.
        fragment.currentGroupEntry = entry;
        fragment.updateGroupEntry(entry);
    }
}
