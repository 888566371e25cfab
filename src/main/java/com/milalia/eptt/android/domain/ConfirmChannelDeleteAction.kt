/*
 * Callback that, when invoked, shows the deleting-channel toast and then enables DND for the
 * channel's entry, through the group DND use case held by the dialog use case.
 */
package com.milalia.eptt.android.domain

import android.content.Context
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.model.ESChatChannel
import com.milalia.eptt.android.util.ext.makeToast

class ConfirmChannelDeleteAction(
    private val context: Context, private val dialogUseCase: DialogUseCase,
    private val channel: ESChatChannel
) : () -> Unit {

    override fun invoke() {
        val msg = context.getString(R.string.deleting_channel)
        makeToast(context, msg)
        dialogUseCase.groupListUseCase.enableDndForGroup(channel.entry)
    }
}
