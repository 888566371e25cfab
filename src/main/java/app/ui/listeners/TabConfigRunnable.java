/*
 * Applies a ViewPagerState to the tab fragment's pager. On a configuration change it shows the
 * configure-fragments hint only when the fragment map is null or empty, also resetting the tab
 * title to the app name, and hides the hint otherwise. It then logs each configured fragment,
 * rebinds the pager adapter, replaces the adapter's fragment map with the new one and moves to the
 * chosen page.
 */
package app.ui.listeners;

import android.widget.TextView;

import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.milalia.eptt.android.fragment.TabFragment;
import com.milalia.eptt.android.util.AppMode;
import com.milalia.eptt.android.util.TabMode;
import com.milalia.eptt.jcommon.Debugger;
import com.britetia.csmlib.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.chat.adapter.ViewStatePagerAdapter;
import app.chat.swipe.ViewPagerState;
import app.drawer.dsl.FragmentItem;
import app.drawer.dsl.ViewUtils;
import app.ptt.util.LogUtil;
import kotlin.jvm.internal.Intrinsics;

public final class TabConfigRunnable implements Runnable {
    public final ViewPagerState tabConfig;
    public final TabFragment this$0;

    public TabConfigRunnable(TabFragment tabFragment, ViewPagerState viewPagerState) {
        this.this$0 = tabFragment;
        this.tabConfig = viewPagerState;
    }

    @Override
    public final void run() {
        boolean hasFragments;
        ViewPager2 viewPager;
        boolean noFragments = false;
        // With configChange false, the hint and the title are left exactly as they are.
        if (this.tabConfig.configChange) {
            Map<Integer, FragmentItem> map = this.tabConfig.fragmentConfig;
            if (map == null || map.isEmpty()) {
                hasFragments = false;
            } else {
                hasFragments = true;
            }
            if (hasFragments) {
                TextView textView = TabFragment.getTabBinder(this.this$0).txtConfigureFrags;
                Intrinsics.checkNotNullExpressionValue(textView, "tabBinder.txtConfigureFrags");
                ViewUtils.setVisible(textView, false);
            }
        }
        if (this.tabConfig.configChange) {
            Map<Integer, FragmentItem> map2 = this.tabConfig.fragmentConfig;
            if (map2 == null || map2.isEmpty()) {
                noFragments = true;
            }
            if (noFragments) {
                TextView textView2 = TabFragment.getTabBinder(this.this$0).txtConfigureFrags;
                Intrinsics.checkNotNullExpressionValue(textView2, "tabBinder.txtConfigureFrags");
                ViewUtils.setVisible(textView2, true);
                // A failure while setting the title is logged and swallowed, so the pager update
                // below still runs.
                try {
                    MutableLiveData<String> tabTitle = this.this$0.getTabViewModel().getTitle();
                    String title = this.this$0.getString(R.string.app_name);
                    Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.app_name)");
                    tabTitle.setValue(title);
                } catch (Exception e) {
                    LogUtil.logError("Skip handleFragmentConfig tabTitleEvent ", e, "TABFRG");
                }
            }
        }
        // One log line is written per configured fragment, each repeating the shared state values.
        for (Map.Entry<Integer, FragmentItem> entry : this.tabConfig.fragmentConfig.entrySet()) {
            StringBuilder builder = LogUtil.newBuilder("fragment=");
            builder.append(entry.getValue().fragment);
            builder.append(' ');
            builder.append("configChange=");
            builder.append(this.tabConfig.configChange);
            builder.append(" fragmentConfigSize=");
            builder.append(this.tabConfig.fragmentConfig.size());
            builder.append(' ');
            builder.append("currentPosition=");
            builder.append(this.tabConfig.currentPosition);
            builder.append(" defaultTab=");
            LogUtil.appendAndLog(builder, this.tabConfig.defaultTab, "FRAGCONFIG");
        }
        ViewPager2 pager = this.this$0.getViewPager();
        // Detaching and reattaching the adapter makes the pager drop the pages it holds and rebind
        // from the adapter.
        pager.setAdapter(null);
        ViewStatePagerAdapter adapter = this.this$0.vpAdapter;
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("vpAdapter");
            throw null;
        }
        pager.setAdapter(adapter);
        ViewStatePagerAdapter viewStatePagerAdapter = this.this$0.vpAdapter;
        if (viewStatePagerAdapter != null) {
            Map<Integer, FragmentItem> fragmentConfig = this.tabConfig.fragmentConfig;
            Intrinsics.checkNotNullParameter(fragmentConfig, "fragmentConfig");
            // The map is cleared and refilled rather than replaced, so the adapter keeps its own
            // ConcurrentHashMap instance and is then told its data changed.
            ConcurrentHashMap<Integer, FragmentItem> fragments = viewStatePagerAdapter.fragments;
            fragments.clear();
            fragments.putAll(fragmentConfig);
            viewStatePagerAdapter.notifyDataSetChanged();
            viewPager = this.this$0.getViewPager();
            ViewPagerState viewPagerState = this.tabConfig;
            int i = viewPagerState.currentPosition;
            // A currentPosition of -1 falls back to defaultTab: currentPosition -1 with defaultTab
            // 2 opens page 2, while currentPosition 4 opens page 4.
            if (i == -1) {
                i = viewPagerState.defaultTab;
            }
            // Passing false jumps straight to the page without a smooth scroll animation.
            viewPager.setCurrentItem(i, false);
            // The log reports the app mode as CHANNEL when the alternate feature is enabled, else
            // CLASSIC, and the tab mode as CURRENT when the primary feature value is 5, else
            // DEFAULT.
            Debugger.i("ACTIVETAB", "activeTab=" + i + "  inCall=" + (Boolean) this.this$0.getMainViewModel().getInCallScreen().getValue()
                    + ' ' + " appMode=" + (this.this$0.getCommonUseCase().isAlternateFeatureEnabled() ? AppMode.CHANNEL : AppMode.CLASSIC)
                    + " tabMode=" + (this.this$0.getCommonUseCase().getPrimaryFeatureValue() == 5 ? TabMode.CURRENT : TabMode.DEFAULT));
            return;
        }
        // Reached only if vpAdapter is null at this second check, raising
        // UninitializedPropertyAccessException.
        Intrinsics.throwUninitializedPropertyAccessException("vpAdapter");
        throw null;
    }
}
