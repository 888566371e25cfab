/*
 * Lets the user pick the PTT headset type, which is written straight into the configuration, and
 * scan for Bluetooth LE buttons through the service's BLE manager. While resumed, the fragment is
 * the manager's state listener, so scan results, found devices and scan state arrive in the
 * BleScanCallbacks overrides. These fill devicesByAddress and post a DeviceListUpdater to the main
 * handler to redraw the list. The toolbar items start a scan, forget the button, open the
 * Bluetooth settings item and toggle the bonded-only filter.
 */
package com.milalia.eptt.android.fragment

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.routing.BleScanCallbacks
import app.config.ConfigurationManager
import app.settings.adapter.BleDeviceAdapter
import app.settings.adapter.DeviceClickHandler
import app.ui.binding.HeadsetScanBinding
import app.ui.listeners.BleConnectRunnable
import app.ui.listeners.DeviceListUpdater
import app.ui.listeners.PttSettingMenuItemListener
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.service.ESChatBleManager
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.scan.ScanResult
import javax.inject.Inject
import unnamed.MenuItemClickListener

/**
 * PTT button settings: the headset type (toggle, two pulse, Bluetooth SPP, Bluetooth LE, none)
 * and the Bluetooth LE buttons found by a scan, one of which is connected by a tap.
 */
class PTTButtonSettingFragment : BaseFragment(ViewState.PTTButtonViewState.INSTANCE), BleScanCallbacks {

    @Inject
    lateinit var configurationManager: ConfigurationManager

    lateinit var binding: HeadsetScanBinding

    /**
     * Filled by DeviceListUpdater from devicesByAddress. Taps go to the DeviceClickHandler set in
     * setup.
     */
    val viewAdapter = BleDeviceAdapter()

    // Scan results and connection changes, keyed by MAC address; the list shows these.
    val devicesByAddress: MutableMap<String, RxBleDevice> = LinkedHashMap()

    // When set, the list holds only the devices bonded with this phone.
    @JvmField
    var bondedFilterActive = false

    /**
     * All list and progress updates are posted here, so they run on the main thread whichever
     * thread the callback came in on.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Read on every use, so it follows the service connection. It is null while the core manager
     * or its BLE manager is missing, and each use is then skipped.
     */
    private val bleManager: ESChatBleManager?
        get() = ESChatServiceConnection.getCoreManager()?.bleManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.ptt_button_setting_fragment, container, false)
        setup()
        setupMenuActions()
        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
    }

    override fun onResume() {
        super.onResume()
        bleManager?.let {
            // Registering on resume and replaying the current scan state shows a scan that was
            // already running. The connected device is added so it is listed even without a scan.
            it.stateListener = this
            onScanStateChanged(it.state)
            it.connectedDevice?.let { device -> devicesByAddress[device.macAddress] = device }
        }
        handler.post(DeviceListUpdater(this))
    }

    override fun onPause() {
        super.onPause()
        bleManager?.let {
            // Cleared only if it is still this fragment, so a listener that another screen set in
            // the meantime stays in place.
            if (it.stateListener === this) {
                it.stateListener = null
            }
        }
    }

    private fun setup() {
        binding.toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
        binding.toolbar.title = getString(R.string.pttButtonTitle)
        binding.toolbar.setNavigationOnClickListener { requireActivity().popFragmentAndNavBack() }

        // Headset type values as the service reads them: 0 toggle, 1 two pulse, 3 Bluetooth SPP,
        // 4 Bluetooth LE, 5 none.
        val types = listOf(
            binding.radioFour to 0,
            binding.radioFive to 1,
            binding.radioTwo to 3,
            binding.radioOne to 4,
            binding.radioThree to 5
        )
        // A null anywhere in this chain leaves every radio button unchecked.
        val current = configurationManager.configuration?.headsetSoundProfile?.headsetType?.use
        for ((button, type) in types) {
            button.isChecked = type == current
            // Each click listener captures the type value from its own pair.
            button.setOnClickListener { setHeadsetType(type) }
        }

        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = viewAdapter
        viewAdapter.listener = DeviceClickHandler { listener, device ->
            val core = ESChatServiceConnection.getCoreManager()
            if (core?.bleManager != null) {
                // The connection starts on a later main-thread pass. With no BLE manager, the tap
                // does nothing.
                handler.post(BleConnectRunnable(core, listener as DeviceClickHandler, device as BleDeviceAdapter.BleDevice))
            }
        }
    }

    private fun setupMenuActions() {
        binding.toolbar.inflateMenu(R.menu.menu_ptt_button_setting)
        binding.toolbar.menu.apply {
            findItem(R.id.ptt_button_scan)?.setOnMenuItemClickListener(MenuItemClickListener(0, this@PTTButtonSettingFragment))
            findItem(R.id.ptt_button_forget)?.setOnMenuItemClickListener(MenuItemClickListener(1, this@PTTButtonSettingFragment))
            findItem(R.id.ptt_button_bluetooth_settings)?.setOnMenuItemClickListener(MenuItemClickListener(2, this@PTTButtonSettingFragment))
            findItem(R.id.ptt_button_bonded)?.let { item ->
                item.isChecked = bondedFilterActive
                // The lambda sets the check mark from bondedFilterActive whenever the listener
                // invokes it.
                item.setOnMenuItemClickListener(PttSettingMenuItemListener({ item.isChecked = bondedFilterActive }, this@PTTButtonSettingFragment))
            }
        }
    }

    private fun setHeadsetType(type: Int) {
        Debugger.i(TAG, "setHeadsetType $type")
        // Locking the manager makes the type change, the applied notification and the save one
        // step for any code that locks the same object.
        synchronized(configurationManager) {
            configurationManager.configuration?.let { configuration ->
                configuration.headsetSoundProfile.headsetType.use = type
                configurationManager.observer?.onConfigurationApplied(configuration)
                configurationManager.persistConfiguration(configuration)
            }
        }
    }

    fun scanForButtons() {
        Debugger.i(TAG, "scanForButtons")
        // Old results are dropped before a new scan. With the bonded filter on, showBondedDevices
        // refills the list with bonded devices first.
        devicesByAddress.clear()
        showBondedDevices()
        bleManager?.scan(true, SCAN_TIMEOUT)
    }

    /**
     * Disconnects the connected button, which also forgets it as the preferred one.
     */
    fun forgetButtons() {
        Debugger.i(TAG, "forgetButtons")
        bleManager?.disconnect()
        // The list is emptied after the disconnect, so the forgotten button disappears without
        // waiting for a new scan.
        devicesByAddress.clear()
        showBondedDevices()
    }

    /**
     * Redraws the list; with the bonded filter on, it holds the phone's bonded devices only.
     */
    fun showBondedDevices() {
        if (bondedFilterActive) {
            devicesByAddress.clear()
            // Bonded devices come from the BLE client. With no BLE manager, the filtered list
            // stays empty.
            bleManager?.bleClient?.bondedDevices?.forEach { devicesByAddress[it.macAddress] = it }
        }
        handler.post(DeviceListUpdater(this))
    }

    fun hasAudioService(device: RxBleDevice): Boolean? =
        device.bluetoothDevice.bluetoothClass?.hasService(BluetoothClass.Service.AUDIO)

    override fun onDeviceFound(device: RxBleDevice) {
        // Found devices are added even when the bonded filter is on, unlike scan results.
        devicesByAddress[device.macAddress] = device
        handler.post(DeviceListUpdater(this))
    }

    override fun onScanResult(result: ScanResult) {
        val device = result.bleDevice
        // For example, with the filter on, a device in BOND_NONE is skipped. With the filter off,
        // every result is listed.
        if (!bondedFilterActive || device.bluetoothDevice.bondState == BluetoothDevice.BOND_BONDED) {
            devicesByAddress[device.macAddress] = device
            handler.post(DeviceListUpdater(this))
        }
    }

    override fun onClientStateChanged(state: RxBleClient.State) {
        Debugger.i(TAG, "onClientStateChanged $state")
        if (state != RxBleClient.State.READY) {
            // Any state other than READY shows a toast. getString here needs the fragment to be
            // attached.
            showToast(getString(R.string.ble_not_ready))
        }
    }

    override fun onScanStateChanged(state: ESChatBleManager.ScanState) {
        handler.post {
            // The post can run after the view is gone. Checking view keeps the binding of a
            // destroyed view from being touched.
            if (view != null) {
                binding.progressIndicator.visibility =
                    if (state == ESChatBleManager.ScanState.Scan) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    companion object {
        private const val TAG = "PBSF"
        private const val SCAN_TIMEOUT = 10000L
    }
}
