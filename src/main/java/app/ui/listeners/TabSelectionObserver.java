/*
 * Turns each emitted tab identifier into a fragment index through the tab view model, then selects
 * that tab on the tab fragment.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.viewmodel.TabViewModel;

public final class TabSelectionObserver<T> implements Observer {
        public final TabFragment fragment;

        public TabSelectionObserver(TabFragment tabFragment) {
            this.fragment = tabFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            Integer integer = (Integer) obj;
            TabFragment tabFragment = this.fragment;
            TabViewModel tabViewModel = tabFragment.getTabViewModel();
            // A null identifier throws here, before the index lookup.
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(integer, "it");
            TabFragment.selectTab(tabFragment, tabViewModel.getFragmentIndex(integer), false, 2);
        }
    }
