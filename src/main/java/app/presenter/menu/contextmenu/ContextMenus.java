/*
 * Value wrapper around a list of context menu items, with equality and hash based only on the
 * list, so two wrappers holding equal lists are equal.
 */
package app.presenter.menu.contextmenu;

import java.util.List;
import java.util.Objects;

public final class ContextMenus {
	public final List<ESChatContextMenu> menus;

	public ContextMenus(List<ESChatContextMenu> menus) {
		this.menus = menus;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof ContextMenus) {
				ContextMenus other = (ContextMenus) o;
				if (Objects.equals(menus, other.menus)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		List<ESChatContextMenu> menus = this.menus;
		// A null list hashes as 0, consistent with equals treating two null lists as equal.
		return menus != null ? menus.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "ContextMenus(menus=" + menus + ")";
	}
}
