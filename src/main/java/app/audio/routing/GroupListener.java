/*
 * Callbacks for a selected group entry, an index change, and enabled-state changes.
 */
package app.audio.routing;

import com.milalia.eptt.core.common.GroupList;

public interface GroupListener {
	void onGroupSelected(GroupList.Entry entry);

	void onIndexChanged(int index);

	void onStateChanged(boolean isEnabled);
}
