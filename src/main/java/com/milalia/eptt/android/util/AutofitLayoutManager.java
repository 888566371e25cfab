/*
 * Grid layout manager whose span count is the usable width, or height when horizontal, divided by
 * a target column width. The constructor reads that width from a dimension resource, falls back to
 * 48 dp when it is not positive, and sets needsRelayout. onLayoutChildren recomputes the span only
 * while the flag is set, then clears it. Callers that change columnWidthPx must also set
 * needsRelayout to get a new span count.
 */
package com.milalia.eptt.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public final class AutofitLayoutManager extends GridLayoutManager {
	/** Current column width to suggest when calculating for span count. */
	public int columnWidthPx;
	/** Flag set when {@link #columnWidthPx} has changed. */
	public boolean needsRelayout;
	
	public AutofitLayoutManager(final Context context, final @DimenRes int resId,
			final @RecyclerView.Orientation int orientation, final boolean reverseLayout) {
		super(context, /*span count minimum*/1, orientation, reverseLayout);

		int newColumnWidth = context.getResources().getDimensionPixelSize(resId);
		if (newColumnWidth <= 0) {  //  no usable width from the resource
			newColumnWidth = DEFAULT_COLUMN_WIDTH_PX;
		}
		
		// columnWidthPx starts at 0, so any positive width here sets it and flags a relayout.
		if (newColumnWidth > 0 && newColumnWidth != columnWidthPx) {
			columnWidthPx = newColumnWidth;
			needsRelayout = true;
		}
	}
	
	@Override
	public void onLayoutChildren(final RecyclerView.Recycler recycler, final RecyclerView.State state) {
		if (needsRelayout && columnWidthPx > 0) {
			int totalSpace;
			final int padding;
			
			if (getOrientation() == VERTICAL) {
				totalSpace = getWidth();
				padding = getPaddingLeft() + getPaddingRight();
			} else {
				totalSpace = getHeight();
				padding = getPaddingBottom() + getPaddingTop();
			}

			totalSpace = totalSpace - padding;
			// Example: width 1080 px minus 32 px padding over 240 px columns gives 1048/240 = 4
			// spans; space smaller than one column gives 0, raised to 1.
			final int spanCount = Math.max(1, totalSpace / columnWidthPx);
			setSpanCount(spanCount);
			needsRelayout = false;
		}
		super.onLayoutChildren(recycler, state);
	}
	
	public static final int DEFAULT_COLUMN_WIDTH_PX;
	static {
		// Converted with the system display metrics and truncated; at density 2.0, 48 dp becomes
		// 96 px.
		DEFAULT_COLUMN_WIDTH_PX = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, /*dp*/48, Resources.getSystem().getDisplayMetrics());
	}
}
