/*
 * Fills the tab header from a HeaderState: user name, customer name, and the department only when
 * it differs. It then refreshes the app switcher item from the tab view model's configuration and
 * passes that configuration's use flag to the common app switcher.
 */
package app.ui.listeners

import android.widget.TextView
import androidx.lifecycle.Observer
import app.chat.swipe.HeaderState
import app.drawer.dsl.ViewUtils
import app.launcher.LaunchSetting
import com.milalia.eptt.android.fragment.TabFragment

class TabTitleObserver2(private val fragment: TabFragment, private val titleView: TextView, private val subtitleView: TextView, private val statusView: TextView) : Observer<Any> {
    override fun onChanged(o: Any) {
        val headerState = o as HeaderState

        titleView.text = headerState.userName
        subtitleView.text = headerState.customerName
        // The comparison ignores case, so a department that differs from the customer only in
        // letter case keeps the status line hidden.
        if (!headerState.customerName.equals(headerState.departName, true)) {
            ViewUtils.setVisible(statusView, true)
            statusView.text = headerState.departName
        } else ViewUtils.setVisible(statusView, false)
        val configuration = fragment.tabViewModel.configuration

        fragment.updateAppSwitcherItem(fragment.appSwitcherItem, configuration)

        val appSwitcher = configuration?.appSwitcher
        // Skipped when the configuration or its app switcher is null.
        appSwitcher?.apply {
            (fragment.tabViewModel.common.appSwitcher as LaunchSetting).updateSetting(use)
        }
    }
}
