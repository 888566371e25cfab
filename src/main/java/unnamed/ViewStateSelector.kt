/*
 * Reads one property of an AudioDeviceItem: selectorType 0 returns orderId, 1 returns
 * audioDevice.available, and any other value throws NullPointerException.
 */
package unnamed

import app.audio.path.AudioDeviceItem

class ViewStateSelector(val selectorType: Int) : Function1<AudioDeviceItem, Any?> {
    override fun invoke(item: AudioDeviceItem): Any? {
        val type = this.selectorType
        return if (type != 0) {
            if (type == 1) {
                item.audioDevice.available
            } else {
                throw NullPointerException()
            }
        } else {
            item.orderId
        }
    }

    companion object {
        @JvmField
        val stateSelector: ViewStateSelector = ViewStateSelector(0)
        @JvmField
        val availableSelector: ViewStateSelector = ViewStateSelector(1)
    }
}
