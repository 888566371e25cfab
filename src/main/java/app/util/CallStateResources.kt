/*
 * Two parallel arrays indexed by floor state; they must keep the same length and order.
 */
package app.util

import com.bluebirdcorp.eptt.android.R

/**
 * The status label and its colour for a channel's call, indexed by the call's floor state
 * (0 idle, 1 requested, 2 granted, 3 taken, 4 released, 5 override requested).
 */
object CallStateResources {
    /**
     * Released reuses the idle label, and override requested reuses the requesting label. An index
     * outside 0 to 5 throws.
     */
    @JvmField
    val labels = intArrayOf(
        R.string.channel_idle,
        R.string.channel_tx_requesting,
        R.string.channel_tx,
        R.string.channel_rx_receiving,
        R.string.channel_idle,
        R.string.channel_tx_requesting,
    )

    @JvmField
    val colors = intArrayOf(
        R.color.channel_standby,
        R.color.channel_tx,
        R.color.channel_tx,
        R.color.channel_rx,
        R.color.channel_standby,
        R.color.channel_tx,
    )
}
