package com.milalia.eptt.android.viewState

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.ListPreferenceDialogFragmentCompat
import androidx.preference.PreferenceFragmentCompat

import app.util.events.SynchronizedList

import com.google.android.gms.maps.SupportMapFragment
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.dialog.BaseDialog
import com.milalia.eptt.android.dialog.ContactInfoDialog
import com.milalia.eptt.android.eschatwidget.AudioPathWidgetFragment
import com.milalia.eptt.android.eschatwidget.CallWidgetFragment
import com.milalia.eptt.android.fragment.MapButtonsFragment
import com.milalia.eptt.android.fragment.MapConfigurationFragment
import com.milalia.eptt.android.fragment.MapContextsFragment
import com.milalia.eptt.android.fragment.TabFragment
import com.milalia.eptt.android.settings.SettingsFragment
import com.milalia.eptt.jcommon.Debugger

/**
 * Used to keep track of the current view state
 */
class AppViewStateManager {

  companion object {
    private const val CLASS = "AVSM"
  }

  interface ViewStateListener {
    fun onViewStateChanged(viewState: ViewState)
  }

  var previousState: ViewState? = null

  /**
   * Whether or not we allow view state changes
   */
  var locked = false
    /**
     * The setter is private, so only the lifecycle callbacks below change the lock.
     */
    private set(locked) {
      field = locked
      Debugger.i(CLASS, "lock $field")
    }

  val listeners: SynchronizedList<ViewStateListener> = SynchronizedList()

  var state: ViewState = ViewState.UnknownViewState.INSTANCE
    set(value) {
      Debugger.i(CLASS, "changing view state ${field.name} -> ${value.name}")
      field = value
      listeners.forEach {
        it.onViewStateChanged(state)
      }
    }

  fun getViewState(): ViewState = state

  fun changeViewState(viewState: ViewState) {
    state = viewState
  }

  /**
   * Lifecycle callbacks that update the view state as fragments resume and
   * have their views destroyed.
   */
  val fragmentCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) {
      Debugger.i(CLASS, "onFragmentAttached $f")
    }

    override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
      Debugger.i(CLASS, "onFragmentPause $f")
    }

    /**
     * Some special fragments don't change the view state when they're active.
     */
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
      Debugger.i(CLASS, "onFragmentResume $f l=$locked")
      // These overlay, widget, dialog and map fragments resume on top of a screen. Returning early
      // leaves state, previousState and the lock untouched.
      if (f is TabFragment
        || f is BaseDialog
        || (f is ContactInfoDialog)
        || (f is MapButtonsFragment)
        || (f is MapContextsFragment)
        || (f is MapConfigurationFragment)
        || (f is CallWidgetFragment)
        || (f is AudioPathWidgetFragment)
        || (f is SupportMapFragment)
        || (f is ListPreferenceDialogFragmentCompat)) {
        // ignore
        return
      }

      val vs: ViewState = when {
        // While locked, a tab fragment resuming behind a non-tab screen must not overwrite that
        // screen's state.
        locked && ((f as? BaseFragment)?.viewState?.tabState == true) -> return // tab fragments don't change the view state while locked
        f is BaseFragment -> {
          // A non-tab screen locks and saves the current state for restoring when its view is
          // destroyed, unless it is resuming again. A tab screen unlocks and clears the saved
          // state.
          locked = (f.viewState.tabState).not()
          previousState = if (f.viewState.tabState) null else if (state == f.viewState) previousState else state
          f.viewState
        }
        f is SettingsFragment -> {
          // Settings locks and saves the prior state in the same way as a non-tab screen.
          locked = true
          state.also {
            if (it != ViewState.SettingsViewState.INSTANCE) {
              previousState = it
            }
          }
          ViewState.SettingsViewState.INSTANCE
        }
        else -> {
          // An unrecognised fragment sets the state to unknown and leaves the lock as it was.
          ViewState.UnknownViewState.INSTANCE
        }
      }
      state = vs
    }

    override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
      Debugger.i(CLASS, "onFragmentViewDestroyed $f l=$locked ${previousState?.name}")
      // Destroying a non-tab BaseFragment or any preference screen releases the lock, so the saved
      // state can be restored below.
      if ((locked && ((f as? BaseFragment)?.viewState?.tabState == false))
        || (f is PreferenceFragmentCompat)
      ) {
        // only unlock if we're locked
        locked = false
      }
      if (!locked) {
        when {
          f is BaseFragment -> {
            // Nested settings screens return to the settings state rather than to previousState.
            if ((!f.viewState.tabState).and(!f.viewState.nestedSetting)) {
              previousState?.let {
                state = it
              }
            } else {
              if (f.viewState.nestedSetting) {
                state = ViewState.SettingsViewState.INSTANCE
              }
            }
          }
          f is PreferenceFragmentCompat -> {
            // previousState is not cleared after restoring, so a later destroy can restore the
            // same state again.
            previousState?.let {
              state = it
            }
          }
          else -> {
            // other fragments don't change the view state
          }
        }
      }
    }

  }

}
