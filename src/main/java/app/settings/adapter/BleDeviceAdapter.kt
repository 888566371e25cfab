/*
 * Shows scanned BLE devices in a RecyclerView list and reports taps to a listener. Assigning the
 * devices array sorts the new entries with DeviceComparator, diffs them against the current
 * entries and dispatches only the changes. Each row binds the device name, with a headset suffix
 * when it applies, a connected or connecting label, and an icon chosen by name. Clicks go through
 * a per-row listener to whichever BleDeviceListener is set when the tap happens.
 */
package app.settings.adapter

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bluebirdcorp.eptt.android.R
import com.polidea.rxandroidble2.RxBleConnection

class BleDeviceAdapter : RecyclerView.Adapter<BleDeviceAdapter.BleDeviceViewHolder>() {

    /**
     * Listener for a user action with a BLE device.
     */
    interface BleDeviceListener {
        fun onDeviceClicked(device: BleDevice)
    }
    /**
     * The array is replaced as a whole; the setter sorts it (connected devices first) and
     * dispatches the difference to the adapter.
     */
    var devices : Array<BleDevice> = arrayOf()
        set(value) {
            val sorted = value.sortedWith(DeviceComparator.INSTANCE).toTypedArray()
            // The diff is computed from the old field before it is overwritten and dispatched only
            // after, so getItemCount already reflects the new list when the updates are applied.
            val diff = DiffUtil.calculateDiff(SettingDiffCallback(field, sorted))
            field = sorted
            diff.dispatchUpdatesTo(this)
        }
    @JvmField
    var listener : BleDeviceListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BleDeviceViewHolder {
        val layout = LayoutInflater.from(parent.context).inflate(
            R.layout.ble_scan_result_item, parent, false) as ConstraintLayout

        return BleDeviceViewHolder(layout)
    }

    override fun onBindViewHolder(holder: BleDeviceViewHolder, position: Int) {
        val device = devices[position]
        // For a headset, the localized headset string is appended in parentheses directly after
        // the name, with no space.
        val name = device.name +
                if (device.headset) {
                    "(${holder.getString(R.string.headset)})"
                } else ""
        holder.layout.findViewById<TextView>(R.id.tv_ble_device)
            .setText(name)

        holder.layout.findViewById<TextView>(R.id.tv_ble_status)
            .setText(when (device.connectionState) {
                RxBleConnection.RxBleConnectionState.CONNECTED -> {
                    holder.getString(R.string.connected)
                }
                RxBleConnection.RxBleConnectionState.CONNECTING -> {
                    holder.getString(R.string.connecting)
                }
                else -> ""
            })

        // Substring checks come before exact lookups: "ASB" or "APTT" anywhere in the name picks
        // its icon before the icons map is consulted, and names not in the map fall back to the
        // Unknown entry.
        val iconResource = when {
            device.name.contains("ASB") -> {
                R.drawable.ble_asb
            }
            device.name.contains("APTT") -> {
                R.drawable.ble_ainavr
            }
            holder.icons.containsKey(device.name) -> {
                holder.icons[device.name]
            }
            else -> {
                holder.icons["Unknown"]
            }
        }
        // If no drawable is obtained, the image view is left as it was.
        iconResource?.let {
            val drawable: Drawable? = holder.layout.context.getDrawable(it)
            drawable?.let { icon ->
                holder.layout.findViewById<ImageView>(R.id.iv_ble_device)
                    .setImageDrawable(icon)
            }
        }

        // A new listener is attached on every bind, so a recycled row reports the device it
        // currently shows.
        holder.layout.setOnClickListener(DeviceClickListener(holder, device))
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    /**
     * Click listener returning device to selection handler.
     */
    private inner class DeviceClickListener(private val holder : BleDeviceViewHolder,
                                            private val device : BleDevice) : View.OnClickListener {

        override fun onClick(view: View) {
            // The adapter's listener is read at click time, so replacing or clearing it affects
            // existing rows too.
            listener?.onDeviceClicked(device)
        }
    }

    data class BleDevice(
        @JvmField val macAddress: String,
        @JvmField val name: String,
        @JvmField val connectionState: RxBleConnection.RxBleConnectionState,
        @JvmField val headset: Boolean
    )

    inner class BleDeviceViewHolder(val layout : ConstraintLayout) : RecyclerView.ViewHolder(layout) {

        @JvmField
        val adapter: BleDeviceAdapter = this@BleDeviceAdapter

        /**
         * Maps exact device names to drawable resources; each view holder builds its own copy.
         */
        val icons = mapOf(
            "Unknown" to R.drawable.ic_audiowidget_show_path_selected_bluetooth_device_ics,
            "Blu-PTT" to R.drawable.ble_bluptt,
            "PTT-Z" to R.drawable.ble_pttz,
            "C400-XT" to R.drawable.ble_blueparrott_c400xt,
            "C300-XT" to R.drawable.ble_blueparrott_c300xt,
            "C350-XT" to R.drawable.ble_blueparrott_b350xt,
            "B450-XT" to R.drawable.ble_blueparrott_b450xt,
            "B550-XT" to R.drawable.ble_blueparrott_b550xt
        )


        fun getString(id: Int): String {
            return layout.context.getString(id)
        }

    }

    companion object
}
