/*
 * A panel fragment that picks which set of participants the map shows (all contacts, current call,
 * selected contacts, selected group) and also offers configure and close actions. onCreateView
 * inflates the binding. onViewCreated takes both view models from the map's parent so the state is
 * shared with the map. onActivityCreated puts the four context buttons into the companion map and
 * routes every click to onClick. onResume registers the observers again and paints the buttons
 * from the controller's current context, and onDestroyView undoes both steps. Each click either
 * switches context and then closes the panel, or only closes it.
 */
package com.milalia.eptt.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.bluebirdcorp.eptt.android.R

import app.ui.listeners.MapContextObserver3
import app.ui.listeners.MapContextButtonsObserver
import app.ui.listeners.MapContextsObserver
import app.ui.listeners.MapContextObserver2
import app.ui.listeners.ParentRefreshObserver
import app.ui.listeners.FlagRefreshObserver
import eptt.client.app.core.map.pin.replacePins
import app.map.model.ContextsStateEvent
import app.map.model.MapViewModel2
import app.ui.binding.MapContextsBaseBinding

import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import com.milalia.eptt.android.googlemap.viewmodel.ButtonStateEnum
import com.milalia.eptt.android.googlemap.viewmodel.MapViewModel
import com.milalia.eptt.android.viewState.ViewState

import java.util.HashMap

/**
 * The fragment is the click listener for all six buttons, and onClick tells them apart by view id.
 */
class MapContextsFragment : BaseFragment(ViewState.MapViewState.INSTANCE), View.OnClickListener {
    /**
     * Set in onCreateView, so it must not be read before that callback has run.
     */
    lateinit var binding: MapContextsBaseBinding

    lateinit var mapViewModel: MapViewModel
    lateinit var showMapViewModel: MapViewModel2

    /**
     * These fields hold the exact observer instances that were registered, so
     * removeContextObservers can detach those instances and no others; a null field means nothing
     * is registered.
     */
    private var contextObserver: MapContextObserver3<Any>? = null
    private var buttonsObserver: MapContextButtonsObserver<Any>? = null
    private var trafficObserver: MapContextsObserver<Any>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val context = context as Context

        // Only these four buttons are keyed by context, so updateContextButtons restyles them and
        // never touches the configure or close buttons.
        binding.run {
            contextButtons[MapContextEnum.ALL_CONTACTS] = allContactsButton
            contextButtons[MapContextEnum.CURRENT_SELECTED_TX_CALL] = inCallButton
            contextButtons[MapContextEnum.CONTACTS] = allSelectedContactsButton
            contextButtons[MapContextEnum.GROUP] = selectedGroupButton
        }

        @Suppress("DEPRECATION")
        if (contextButtons.isEmpty()) {
            context.getDrawable(R.drawable.map_context_button_disabled)
            context.getDrawable(R.drawable.map_context_button)
        }
        // All six buttons share one handler; configure and close also end in onClick's final
        // disableShowAll.
        binding.run {
            allContactsButton.setOnClickListener(this@MapContextsFragment)
            inCallButton.setOnClickListener(this@MapContextsFragment)
            allSelectedContactsButton.setOnClickListener(this@MapContextsFragment)
            selectedGroupButton.setOnClickListener(this@MapContextsFragment)
            configureButton.setOnClickListener(this@MapContextsFragment)
            closeButton.setOnClickListener(this@MapContextsFragment)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.map_contexts_frag,
            container,
            false
        )
        // Binds the layout's LiveData to this view's lifecycle, so updates stop when the view is
        // destroyed.
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detach the observers registered in onResume and drop this view's buttons from the map.
        parentFragment?.let {
            removeContextObservers()
        }
        binding.run {
            // Removes only the entries whose button belongs to this view; entries added by other
            // instances stay in the shared companion map.
            contextButtons.values.removeAll(
                listOf(allContactsButton, inCallButton, allSelectedContactsButton, selectedGroupButton)
            )
        }
    }

    /**
     * Null fields are skipped and each field is cleared, so this can run before any registration
     * or twice in a row without effect.
     */
    private fun removeContextObservers() {
        contextObserver?.let { mapViewModel.pendingContext.removeObserver(it) }
        buttonsObserver?.let { mapViewModel.mapButtons.removeObserver(it) }
        trafficObserver?.let { mapViewModel.trafficEnabled.removeObserver(it) }
        contextObserver = null
        buttonsObserver = null
        trafficObserver = null
    }

    override fun onResume() {
        super.onResume()
        parentFragment?.let {

            // Two observers are tied to the parent's view lifecycle and traffic to this fragment's
            // own; they are registered again on every resume, replacing the previous ones.
            removeContextObservers()
            contextObserver = MapContextObserver3<Any>(this)
            buttonsObserver = MapContextButtonsObserver<Any>(this)
            trafficObserver = MapContextsObserver<Any>(this)
            // Tied to the parent's view lifecycle, so these two observers also stop once the
            // parent's view is destroyed.
            mapViewModel.pendingContext.observe(it.viewLifecycleOwner, contextObserver!!)
            mapViewModel.mapButtons.observe(
                it.viewLifecycleOwner,
                buttonsObserver!!
            )
            mapViewModel.trafficEnabled.observe(viewLifecycleOwner, trafficObserver!!)
        }

        // Paints the buttons from the current context right away instead of waiting for an
        // observer; a null context leaves them unchanged.
        updateContextButtons(mapViewModel.controller.context)
    }

    /**
     * Adds no menu items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        parentFragment?.let {
            // Both view models are scoped as the map scopes its own (to the map's parent), so they
            // are shared with it; with no parent these lateinit fields stay unset and later access
            // throws.
            mapViewModel = ViewModelProvider(it.requireParentFragment(), eschatViewModelFactory).get(MapViewModel::class.java)
            showMapViewModel = ViewModelProvider(it.requireParentFragment(), eschatViewModelFactory).get(MapViewModel2::class.java)
        }

    }

    /**
     * ENABLED and DISABLED keep the button visible and only swap its background; any other state
     * hides it and leaves the background as it was.
     */
    fun setButtonState(button: Button, state: ButtonStateEnum) {
        when (state) {
            ButtonStateEnum.ENABLED -> {
                button.visibility = View.VISIBLE
                button.background =
                    context?.getDrawable(R.drawable.map_context_button)
            }
            ButtonStateEnum.DISABLED -> {
                button.visibility = View.VISIBLE
                button.background =
                    context?.getDrawable(R.drawable.map_context_button_disabled)
            }
            else -> {
                button.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Exactly the button keyed by mapContext is enabled. For GROUP, selectedGroupButton gets the
     * enabled background and the other three get the disabled one. A context with no button
     * disables all four, and null changes nothing.
     */
    fun updateContextButtons(mapContext: MapContextEnum?) {
        if (mapContext == null) {
            return
        }
        for ((panelContext, button) in contextButtons) {
            val state = if (mapContext == panelContext) {
                ButtonStateEnum.ENABLED
            } else {
                ButtonStateEnum.DISABLED
            }
            setButtonState(button, state)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.maps_context_btn_menu_all_contacts -> {
                with(showMapViewModel.mapUseCase) {
                    // The switch sequence below holds the lock on mapUseCase, so other code that
                    // locks the same object cannot run between its steps.
                    synchronized(this) {
                        val prevContext = currentContext
                        val newContext = MapContextEnum.ALL_CONTACTS
                        // Clicking the context that is already active skips the whole switch.
                        // Otherwise the new context is set first, so currentContext is the new one
                        // in the later calls, and listeners see switched, reset and loaded in that
                        // order, with the pins replaced before loaded.
                        if (prevContext != newContext) {
                            setMapContext(newContext)
                            clearPinSelection(prevContext)
                            listener?.onContextSwitched(prevContext)
                            listener?.onContextReset(currentContext)
                            replacePins(currentContext.context, buildContactPins(), false)
                            listener?.onContextLoaded(currentContext)
                        }
                        initialized = listener == null
                    }
                }
            }

            // The other three contexts go through the controller rather than mapUseCase directly.
            R.id.maps_context_btn_menu_in_call -> mapViewModel.controller.setContext(MapContextEnum.CURRENT_SELECTED_TX_CALL)
            R.id.maps_context_btn_menu_all_selected_contacts -> mapViewModel.controller.setContext(
                MapContextEnum.CONTACTS
            )
            R.id.maps_context_btn_menu_selected_group -> mapViewModel.controller.setContext(
                MapContextEnum.GROUP
            )
            // The configuration panel replaces this one.
            R.id.configure_button -> mapViewModel.controller.state.showControls()
        }

        // Runs for every click, including close and the context buttons: the panel closes.
        mapViewModel.controller.state.disableShowAll()
    }


    companion object {

        @JvmField
        val defaultButtonStates = ContextsStateEvent(
            ButtonStateEnum.ENABLED,
            ButtonStateEnum.DISABLED,
            ButtonStateEnum.DISABLED,
            ButtonStateEnum.DISABLED
        )

        /**
         * Kept in the companion object, so it is shared by every instance of this fragment and
         * outlives any single view: it is filled in onActivityCreated and pruned in onDestroyView.
         */
        val contextButtons: HashMap<MapContextEnum, Button> = HashMap()
    }
}
