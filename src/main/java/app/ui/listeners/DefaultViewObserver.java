/*
 * Selects the view on the tab screen whose index arrives through an observed default-view value,
 * each time that value changes.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultViewObserver<T> implements Observer<Integer> {
    public final TabFragment fragment;

    public DefaultViewObserver(TabFragment tabFragment) {
        this.fragment = tabFragment;
    }

    @Override // androidx.lifecycle.Observer
    public void onChanged(Integer num) {
        Integer num2 = num;
        TabFragment tabFragment = this.fragment;
        // A null index throws here, so selectView is never reached with a missing value.
        Intrinsics.checkNotNullExpressionValue(num2, "defaultView");
        TabFragment.selectView(tabFragment, num2, false, 2);
    }
}
