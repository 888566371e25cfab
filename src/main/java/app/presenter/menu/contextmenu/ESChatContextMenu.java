/*
 * Immutable description of one context menu item: its group, id, order, title resource, whether it
 * is shown and the action to run. Equality compares all six fields, and hashCode combines them in
 * the same order with factor 31.
 */
package app.presenter.menu.contextmenu;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Our very own simplified version of ContextMenu
 */
public final class ESChatContextMenu {
	public final int groupId;
	public final int id;
	public final int order;
	public final int title;
	/**
	 * Items with show false are skipped by the presenters that fill menus.
	 */
	public final boolean show;
	public final Function0<Unit> action;

	public ESChatContextMenu(int groupId, int id, int order, int title, boolean show, Function0<Unit> action) {
		this.groupId = groupId;
		this.id = id;
		this.order = order;
		this.title = title;
		this.show = show;
		this.action = action;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof ESChatContextMenu) {
				ESChatContextMenu other = (ESChatContextMenu) o;
				if (groupId == other.groupId && id == other.id && order == other.order && title == other.title
						&& show == other.show && Objects.equals(action, other.action)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = (((groupId * 31 + id) * 31 + order) * 31 + title) * 31;
		// The show flag adds 1 or 0 before the last multiply, and a null action adds 0.
		result = (result + (show ? 1 : 0)) * 31;
		Function0<Unit> action = this.action;
		return result + (action != null ? action.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "ESChatContextMenu(groupId=" + groupId + ", id=" + id + ", order=" + order + ", title=" + title
				+ ", show=" + show + ", action=" + action + ")";
	}
}
