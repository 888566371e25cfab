/*
 * When run, jumps the activity's ViewPager2 to its last page without animation, and does nothing
 * if the pager or its adapter is missing; with 5 pages it selects index 4.
 */
package app.ui.observers;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bluebirdcorp.eptt.android.R;
import com.milalia.eptt.android.PttActivity;

public final class ScrollToLastPageRunnable implements Runnable {

    public final PttActivity activity;

    public ScrollToLastPageRunnable(PttActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ViewPager2 it = (ViewPager2) this.activity.findViewById(R.id.viewPager2);
        if (it != null) {
            RecyclerView.Adapter adapter = it.getAdapter();
            if (adapter != null) {
                kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(adapter, "it");
                it.setCurrentItem(adapter.getItemCount() - 1, false);
            }
        }
    }
}
