package com.milalia.eptt.android.fragment

import app.ui.listeners.TabPagerRunnable

import com.milalia.eptt.android.model.ESChatChannel

/**
 * Backs out of the member screen when it is shown on the second page,
 * then posts a tab update to the view pager.
 */
class NavigateToChannelItemHandler(private val fragment: TabFragment): (ESChatChannel) -> Unit {
    override operator fun invoke(channel: ESChatChannel) {
        // Page 1 of the pager may hold the member screen, so it is backed out before the tab
        // update.
        if (fragment.vpm.getFragment(1)?.fragment is GroupMembersFragment) {
            fragment.cwTabNavIn.backOutMemberScreen()
        }

        // The 250 ms delay lets the back-out finish before the tab update runs.
        fragment.tabBinder.viewPager.postDelayed(TabPagerRunnable(fragment), 250)
    }
}
