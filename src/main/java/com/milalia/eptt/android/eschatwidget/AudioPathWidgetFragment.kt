/*
 * Shows the audio device list in a widget RecyclerView whose rows can be dragged into a new order,
 * and keeps the adapter in step with the view model's active and available path LiveData. The
 * adapter calls back into this fragment for the current paths and for path changes. A change of
 * current path writes the adapter's whole list back as the active paths. When the view is
 * destroyed, an operation is handed to the session controller, and its expired() callback saves
 * the final list order. Selecting a path moves it from the active list to the available list and
 * reapplies the preferred devices.
 */
package com.milalia.eptt.android.eschatwidget

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.audio.path.AudioDeviceItem
import app.audio.routing.BaseStateOperation
import app.drawer.dsl.ViewUtils
import app.audiopath.widget.AudioPathTouchListener
import app.ui.binding.DeviceListBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.adapter.AudioPathListAdapter
import com.milalia.eptt.android.di.base.BaseWidgetFragment
import com.milalia.eptt.android.domain.audiopath.AudioPathList.Type
import com.milalia.eptt.android.util.view.LinearLayoutManagerWithSmoothScroller
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger

class AudioPathWidgetFragment
    : BaseWidgetFragment(ViewState.AudioPathWidgetViewState.INSTANCE), AudioPathListAdapter.AudioPathListener {
    val swipeCallback = SwipeCallback()

    lateinit var binder: DeviceListBinding
    lateinit var recyclerView: RecyclerView
    lateinit var viewAdapter: AudioPathListAdapter

    var currentType: Type = Type.UNINITIALIZED

    // Built with drag directions UP or DOWN and swipe directions 0. onViewCreated resets the drag
    // directions to match the list mode.
    inner class SwipeCallback: ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN,
        0
    ) {
        /**
         * Returns true only when the item actually changes position. For example, a drag from 2 to
         * 0 calls moveItem(2, 0), while a drag that lands on its own slot changes nothing.
         */
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            var handled = false
            val fromPos = viewHolder.adapterPosition
            val toPos = target.adapterPosition
            if(fromPos != toPos) {
                val adapter = viewAdapter
                adapter.moveItem(fromPos, toPos)
                handled = true
                recyclerView.isFocusable = false
            }
            return handled
        }

        /**
         * The entries are cloned before removal, so setListData receives a new list. An
         * out-of-range position such as -1 skips the removal, but notifyItemRemoved is still
         * called.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val pos = viewHolder.adapterPosition
            val adapter = viewAdapter
            if(pos >= 0 && pos < adapter.entries.size) {
                val list = adapter.entries.clone() as ArrayList<AudioDeviceItem>
                list.removeAt(pos)
                adapter.setListData(list, true)
            }
            recyclerView.adapter?.notifyItemRemoved(pos)
        }

        /**
         * Does nothing while the service is unbound. Otherwise expiryListener is stored with the
         * session controller using a timeout of 0L.
         */
        fun registerExpiryListener() {
            if (ESChatServiceConnection.bound) {
                ESChatServiceConnection.service?.service?.core?.sessionController?.storeWithTimeout(expiryListener, 0L)
            }
        }
        // Saves the current order of the list as the active paths
        val expiryListener = object: BaseStateOperation() {
            // Reads the adapter entries when expiry happens, so the order after the last drag is
            // what gets saved.
            override fun expired() {
                audioPathViewModel.setActivePaths(viewAdapter.entries)
            }
        }

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflates without a parent and without attaching. The fragment's own layoutInflater is
        // used, not the inflater passed in.
        binder = DataBindingUtil.inflate(layoutInflater, R.layout.audio_path_widget_frag, null, false)
        return binder.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super.onDestroyView, so the list order is saved later through the expiry
        // callback rather than here.
        swipeCallback.registerExpiryListener()
    }

    override fun onCurrentPathChanged(path: AudioDeviceItem?) {
        // Any change of the current path rewrites the active paths with the adapter's entire
        // current list.
        audioPathViewModel.setActivePaths(viewAdapter.entries)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Debugger.i("APWF", "onViewCreated")
        recyclerView = binder.devicesList

        // A new adapter is created for every view. Its listeners and mode therefore start over
        // each time the view is recreated.
        viewAdapter = AudioPathListAdapter()

        recyclerView.setOnTouchListener(AudioPathTouchListener(
            this))

        ItemTouchHelper(swipeCallback).attachToRecyclerView(binder.devicesList)

        recyclerView.layoutManager = LinearLayoutManagerWithSmoothScroller(recyclerView.context)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        ViewUtils.setNotFocusable(recyclerView)
        recyclerView.adapter = viewAdapter

        // Cache the widget icons keyed by their drawable id
        context?.also {
            // Fills a shared map on AudioPathListAdapter keyed by drawable id, replacing earlier
            // entries each time the view is created. The map is left unchanged when there is no
            // context.
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_remove] = it.getDrawable(R.drawable.ic_audiowidget_remove)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_trashcan] = it.getDrawable(R.drawable.ic_audiowidget_trashcan)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_speaker_phone] = it.getDrawable(R.drawable.ic_audiowidget_speaker_phone)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_ear_piece] = it.getDrawable(R.drawable.ic_audiowidget_ear_piece)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_headset] = it.getDrawable(R.drawable.ic_audiowidget_headset)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_bluetooth] = it.getDrawable(R.drawable.ic_audiowidget_bluetooth)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_speaker_phone_in_use] = it.getDrawable(R.drawable.ic_audiowidget_speaker_phone_in_use)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_ear_piece_in_use] = it.getDrawable(R.drawable.ic_audiowidget_ear_piece_in_use)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_headset_in_use] = it.getDrawable(R.drawable.ic_audiowidget_headset_in_use)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_bluetooth_in_use] = it.getDrawable(R.drawable.ic_audiowidget_bluetooth_in_use)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_speaker_phone_unavailable] = it.getDrawable(R.drawable.ic_audiowidget_speaker_phone_unavailable)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_ear_piece_unavailable] = it.getDrawable(R.drawable.ic_audiowidget_ear_piece_unavailable)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_headset_unavailable] = it.getDrawable(R.drawable.ic_audiowidget_headset_unavailable)
            AudioPathListAdapter.iconDrawables[R.drawable.ic_audiowidget_bluetooth_unavailable] = it.getDrawable(R.drawable.ic_audiowidget_bluetooth_unavailable)
        }

        // Must be added before the getPaths loop below, which asks the adapter's listeners for
        // their data.
        viewAdapter.listeners.add(this)

        val type = Type.ACTIVE
        Debugger.i("APWF", "mode=${type.name}")
        currentType = type

        // ACTIVE mode allows dragging up and down. Any other mode passes 0 and turns dragging off.
        swipeCallback.setDefaultDragDirs(
            if (currentType == Type.ACTIVE) {
                ItemTouchHelper.UP or ItemTouchHelper.DOWN
            } else {
                0
            }
        )

        var showNoDevicesMessage = false
        // The list is filled from the listeners only when the adapter's mode differs from the
        // chosen type.
        if (type != viewAdapter.mode) {
            viewAdapter.mode = type
            var list: ArrayList<AudioDeviceItem>? = null
            // Each listener overwrites list, so the last listener's result wins. This fragment's
            // getPaths falls back to an empty list rather than null.
            viewAdapter.listeners.forEach { list = it.getPaths() }
            list?.also {
                // An empty result turns on the no-devices message, and the adapter is given a
                // fresh empty list.
                if (it.isEmpty()) {
                    showNoDevicesMessage = true
                    list = ArrayList()
                }
                viewAdapter.setListData(list!!, false)
            }
        }
        // The message and the list are never both visible. If the mode did not change, the list is
        // shown.
        ViewUtils.setVisible(binder.noDevicesText, showNoDevicesMessage)
        ViewUtils.setVisible(binder.devicesList, !showNoDevicesMessage)

        // Kind 0 follows the active paths and kind 1 follows the available paths. Both observers
        // are bound to the view lifecycle, so they stop when the view is destroyed.
        audioPathViewModel.activePaths.observe(viewLifecycleOwner, AudioPathObserver(0, this))
        audioPathViewModel.availablePaths.observe(viewLifecycleOwner, AudioPathObserver(1, this))

        // Only a true value shows the failure message. A false value is ignored.
        audioPathViewModel.mutedState.observe(viewLifecycleOwner, Observer<Boolean> { busy ->
            if(busy) {
                showMessage(getString(R.string.audio_path_failure))
            }
        })
        audioPathViewModel.audioPathUseCase.getPathsFor(type)
    }

    // Applies the max-height dimension again to the list's constraint after a configuration
    // change, so the resource value for the new configuration takes effect.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ViewUtils.modifyConstraints(binder.rootLayout, null, {
            it.getConstraint(R.id.apw_list)
                .layout
                .heightMax = resources.getDimension(R.dimen.widget_height_max).toInt()
        }, 0)
    }


    // AVAILABLE reads the available paths and every other type reads the active paths. A null
    // LiveData value becomes an empty list.
    override fun getPaths() = when(currentType) {
        Type.AVAILABLE -> audioPathViewModel.availablePaths.value
        else -> audioPathViewModel.activePaths.value
    }?: ArrayList<AudioDeviceItem>(0)

    override fun onPathSelected(path: AudioDeviceItem) {

        val model = audioPathViewModel
        val controller = model.audioPathUseCase
        val pathList = controller.activePaths.paths
        // Removes every entry equal to path from the use case's active list. Only if something was
        // removed is the path added once to the available list and the preferred devices
        // reapplied.
        if (pathList.removeAll { it == path }) {
            val all = controller.availablePaths.paths
            all.add(path)
            controller.applyPreferredDevices(true)
        }
    }



    // kind picks which LiveData this observer serves, and target is cast to the fragment. Null
    // lists are ignored. A list reaches the adapter only when the fragment's currentType matches
    // the observed list. Any kind other than 0 or 1 throws.
    private class AudioPathObserver(private val kind: Int, private val target: Any) : Observer<ArrayList<AudioDeviceItem>?> {
        override fun onChanged(paths: ArrayList<AudioDeviceItem>?) {
            when(kind) {
                0 -> if (paths != null) {
                    val fragment = target as AudioPathWidgetFragment
                    if (fragment.currentType == Type.ACTIVE) {
                        fragment.viewAdapter.setListData(paths, false)
                        if(paths.isNotEmpty()) {
                            val path = paths[0]
                        }
                    }
                }
                1 -> if (paths != null) {
                    val fragment = target as AudioPathWidgetFragment
                    if (fragment.currentType == Type.AVAILABLE) {
                        fragment.viewAdapter.setListData(paths, false)
                    }
                }
                else -> throw NullPointerException()
            }
        }
    }
}
