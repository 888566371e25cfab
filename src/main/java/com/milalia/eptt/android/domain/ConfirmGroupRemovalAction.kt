/*
 * Callback that, when invoked, shows the removing-group toast and then disables DND for the given
 * group entry, through the group DND use case held by the dialog use case.
 */
package com.milalia.eptt.android.domain

import android.content.Context
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.util.ext.makeToast
import com.milalia.eptt.core.common.GroupList

class ConfirmGroupRemovalAction(
    private val context: Context, private val dialogUseCase: DialogUseCase,
    private val group: GroupList.Entry
) : () -> Unit {

    override fun invoke() {
        val msg = context.getString(R.string.removing_group)
        makeToast(context, msg)
        dialogUseCase.groupListUseCase.disableDndForGroup(group)
    }
}
