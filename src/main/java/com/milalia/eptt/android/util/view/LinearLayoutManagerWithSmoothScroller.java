/*
 * A vertical RecyclerView layout manager whose smooth scrolls stop with the target item aligned to
 * the top of the list.
 */
package com.milalia.eptt.android.util.view;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.LinearSmoothScroller;

public final class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        final RecyclerView.SmoothScroller topSmoothScroller = new TopSmoothScroller(recyclerView.getContext());
        topSmoothScroller.setTargetPosition(position);
        startSmoothScroll(topSmoothScroller);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With predictive item animations off, RecyclerView skips the pre-layout pass used to
        // animate items entering or leaving.
        return false;
    }

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        // 1 selects vertical orientation, and false keeps items in normal rather than reversed
        // order.
        super(context, 1, false);
    }

    public final class TopSmoothScroller extends LinearSmoothScroller {

        public TopSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int position) {
            // Delegates to the outer manager, which gives the direction toward the target so the
            // scroller knows which way to move.
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(position);
        }

        // Snap the target item to the start of the list
        @Override
        protected int getVerticalSnapPreference() {
            return -1;
        }
    }
}
