/*
 * Receives view pager configurations from a LiveData and posts each one to the tab fragment's UI
 * handler as a TabConfigRunnable. The tab layout is therefore applied later, when the handler's
 * queue runs it, rather than inside this observer call.
 */
package app.ui.listeners;

import androidx.lifecycle.Observer;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.jcommon.Debugger;

import app.chat.swipe.ViewPagerState;

public final class FragmentConfigObserver<T> implements Observer {
        public final TabFragment fragment;

        public FragmentConfigObserver(TabFragment tabFragment) {
            this.fragment = tabFragment;
        }

        @Override // androidx.lifecycle.Observer
        public void onChanged(Object obj) {
            ViewPagerState viewPagerState = (ViewPagerState) obj;
            Debugger.i("FRAGCONFIG", "observeFragmentConfig ongoingClassicCall=" + this.fragment.hasOngoingClassicCall());
            TabFragment tabFragment = this.fragment;
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(viewPagerState, "config");
            // Each emission queues its own runnable, and the runnables run in the order they were
            // posted.
            tabFragment.uiHandler.post(new TabConfigRunnable(tabFragment, viewPagerState));
        }
    }
