/*
 * Group member predicate that can be passed directly as a function value, keeping members whose
 * presence is neither of the two excluded codes.
 */
package com.milalia.eptt.android.viewmodel

import com.milalia.eptt.core.common.GroupMemberList

object IsAvailableFilter : (GroupMemberList.Entry) -> Boolean {
    // presence codes 8 and 0 count as not available
    private fun isAvailable(entry: GroupMemberList.Entry): Boolean {
        return entry.presence != 8 &&
                entry.presence != 0
    }

    override fun invoke(entry: GroupMemberList.Entry): Boolean {
        return isAvailable(entry)
    }
}
