package app.callpanel.receivers;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.core.common.GroupList;

import android.view.MenuItem;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.domain.ConfirmGroupDeleteAction;
import com.milalia.eptt.android.domain.ConfirmGroupRemovalAction;
import com.milalia.eptt.android.domain.GroupDeleteConfirmation;
import com.milalia.eptt.android.domain.GroupRemovalConfirmation;

public final class GroupListPresenter {
	public final ConnectionFacade common;
	public final GroupDndUseCase groupList;
	public final DefaultCalleeUseCase defaultCallee;
	public final DialogUseCase dialogUseCase;
	public GroupListView view;
	/**
	 * Initialised to an empty entry in the constructor, so updateSelection never passes null to
	 * the view for it.
	 */
	public GroupList.Entry selectedEntry;

	public interface GroupListView {
		void showGroup(GroupList.Entry entry);

		void showGroupUpdate(GroupList.Entry entry);

		void showSelectedGroup(GroupList.Entry entry);
	}

	public GroupListPresenter(
			ConnectionFacade common,
			GroupDndUseCase groupList,
			DefaultCalleeUseCase defaultCallee,
			DialogUseCase dialogUseCase)
	{
		this.common = common;
		this.groupList = groupList;
		this.defaultCallee = defaultCallee;
		this.dialogUseCase = dialogUseCase;
		this.selectedEntry = new GroupList.Entry();
	}

	// shows the default group first when allowed, then the selected entry
	public final void updateSelection(boolean isHomeGroupAllowed) {
		if (isHomeGroupAllowed) {
			GroupList.Entry groupEntry = defaultCallee.getDefaultGroup();
			if (groupEntry != null) {
				// A missing view skips the update silently instead of failing.
				if (view != null)
					view.showSelectedGroup(groupEntry);
			}
		}

		if (view != null)
			view.showSelectedGroup(selectedEntry);
	}

	/**
	 * Runs the group context menu item on selectedEntry: messages and show on map go to the view,
	 * block, remove and delete ask for confirmation first, hide turns DND on at once, and the
	 * default callee items set or clear the default callee.
	 */
	public final void menuItemSelected(MenuItem item) {
		GroupList.Entry entry = selectedEntry;
		int id = item.getItemId();
		if (id == R.id.send_group_message) {
			if (view != null) view.showGroupUpdate(entry);
		} else if (id == R.id.show_on_map) {
			if (view != null) view.showGroup(entry);
		} else if (id == R.id.block_calls) {
			dialogUseCase.showBlockGroupDialog(entry, !entry.blocked);
		} else if (id == R.id.remove_group) {
			dialogUseCase.showBlockUnblockContactOrGroupDialog(
					dialogUseCase.context.getString(R.string.confirm_remove_group, entry.name),
					dialogUseCase.context.getString(R.string.remove_group),
					new GroupRemovalConfirmation(new ConfirmGroupRemovalAction(dialogUseCase.context, dialogUseCase, entry)));
		} else if (id == R.id.delete_group) {
			dialogUseCase.showBlockUnblockContactOrGroupDialog(
					dialogUseCase.context.getString(R.string.confirm_delete_group, entry.name),
					dialogUseCase.context.getString(R.string.delete_group),
					new GroupDeleteConfirmation(new ConfirmGroupDeleteAction(dialogUseCase.context, dialogUseCase, entry)));
		} else if (id == R.id.hide_group) {
			groupList.enableDndForGroup(entry);
		} else if (id == R.id.set_default_callee) {
			defaultCallee.setDefaultCallee(entry);
			if (view != null) view.showSelectedGroup(entry);
		} else if (id == R.id.remove_default_callee) {
			defaultCallee.setDefaultCallee(null);
			if (view != null) view.showSelectedGroup(entry);
		}
	}
}
