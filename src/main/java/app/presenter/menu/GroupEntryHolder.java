/*
 * Holds a connection facade and a mutable selected group entry that callers set and read; the
 * entry starts null.
 */
package app.presenter.menu;

import app.call.ConnectionFacade;

import com.milalia.eptt.core.common.GroupList;

// holds the selected group entry
public final class GroupEntryHolder {
	public final ConnectionFacade common;
	public GroupList.Entry selectedEntry;

	public GroupEntryHolder(ConnectionFacade commonUsc) {

		common = commonUsc;
	}

}
