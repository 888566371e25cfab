package app.presenter.menu.contextmenu;

import java.util.Objects;

/**
 * Context menu item - pairs generic data with its adapter position
 * @param <T> type of the data
 */
public final class ContextItem<T> {
	public final T data;
	public final int adapterPos;

	public ContextItem(T data, int adapterPos) {
		this.data = data;
		this.adapterPos = adapterPos;
	}

	// defaults: no data when bit 1 of the mask is set; adapter position -1 when bit 2 of the mask
	// is set
	@SuppressWarnings("unchecked")
	public ContextItem(Object data, int adapterPos, int defaultMask) {
		int position = (defaultMask & 2) != 0 ? -1 : adapterPos;
		this.data = (defaultMask & 1) != 0 ? null : (T) data;
		this.adapterPos = position;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof ContextItem) {
				ContextItem<?> other = (ContextItem<?>) o;
				// Equality needs both the data (null-safe) and the position to match, so the same
				// data at another position is a different item.
				if (Objects.equals(data, other.data) && adapterPos == other.adapterPos) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		T value = data;
		// A null data hashes as 0, so a null item at position 5 hashes to 5.
		return (value != null ? value.hashCode() : 0) * 31 + adapterPos;
	}

	@Override
	public String toString() {
		return "ContextItem(data=" + data + ", adapterPos=" + adapterPos + ")";
	}
}
