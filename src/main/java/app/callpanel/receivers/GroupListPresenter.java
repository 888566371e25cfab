package app.callpanel.receivers;

import app.call.ConnectionFacade;
import app.call.GroupDndUseCase;

import com.milalia.eptt.android.domain.DefaultCalleeUseCase;
import com.milalia.eptt.android.domain.DialogUseCase;
import com.milalia.eptt.core.common.GroupList;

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
}
