/*
 * On every emission, ignores the value and asks the tab fragment to rebuild its tabs through the
 * static updateTabs helper, so the fragment itself works out what changed.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;

public final class TabVisibilityObserver<T> implements Observer {
        public final TabFragment fragment;

        public TabVisibilityObserver(TabFragment tabFragment) {
            this.fragment = tabFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            TabFragment.updateTabs(this.fragment);
        }
    }
