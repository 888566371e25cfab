/*
 * Turns channel list view states into UI on the tab fragment: idle dismisses the error dialog,
 * duplicate numbers shows it, an invalid selection shows a message, and other states do nothing.
 */
package com.milalia.eptt.android.fragment

import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.viewmodel.ChannelListViewModel

class ChannelSelectorEventHandler(private val fragment: TabFragment): (ChannelListViewModel.ViewState) -> Unit {
    override operator fun invoke(event: ChannelListViewModel.ViewState) {
        when (event) {
            is ChannelListViewModel.ViewState.IdleState -> {
                // Uses the same tag as the duplicate-number dialog below, so going back to idle
                // removes that dialog.
                fragment.dialogFactory.dismissDialog("CHANNEL_LIST_ERROR")
            }

            is ChannelListViewModel.ViewState.DuplicateNumberErrorState -> {
                fragment.dialogFactory.showNoOpDialog(
                    title = fragment.getString(R.string.duplicate_channel_numbers),
                    message = fragment.getString(R.string.duplicate_channel_numbers_message),
                    tag = "CHANNEL_LIST_ERROR"
                )
            }

            is ChannelListViewModel.ViewState.InvalidSelection -> {
                // The selected value is formatted into the invalid-selection string.
                with(fragment) { showMessage(getString(R.string.invalid_channel_selection, event.selected))}
            }

            else -> {}
        }
    }
}
