/*
 * Abstract base for fragments that ties each fragment to one ViewState and hands it view models
 * shared across the host activity, all built by a single factory. permissionFactory must be set
 * before onAttach runs, and eschatViewModelFactory before any shared view model is first read. PTT
 * readiness flows from pttActivityViewModel.busy through updatePttButton into viewStateManager,
 * which switches to this fragment's viewState. The remaining members are helpers for dialogs,
 * toasts, snackbars, menu search, hiding the keyboard and reading the app version from the package
 * manager.
 */
package com.milalia.eptt.android.di.base

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.launcher.LaunchSetting
import app.chat.swipe.EmptyViewState
import app.viewmodel.AudioPathViewModel
import app.viewmodel.InCallViewModel2
import app.viewmodel.SharedMessageViewModel
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.snackbar.Snackbar
import com.milalia.eptt.android.dialog.DialogFactory
import com.milalia.eptt.android.eschatwidget.ESChatWidget
import com.milalia.eptt.android.eschatwidget.Mode
import com.milalia.eptt.android.permissions.PermissionFactory
import com.milalia.eptt.android.util.ext.makeToast
import com.milalia.eptt.android.util.ext.showToast
import com.milalia.eptt.android.viewState.AppViewStateManager
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.CallViewModel
import com.milalia.eptt.android.viewmodel.CallWidgetViewModel
import com.milalia.eptt.android.viewmodel.PttActivityViewModel
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger

/**
 * viewState is the screen this fragment stands for; updatePttButton and isCurrentViewState compare
 * against it or push it.
 */
abstract class BaseFragment(open val viewState: ViewState) : ESChatDaggerFragment() {

    /**
     * These four are assigned from outside; reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var permissionFactory: PermissionFactory
    lateinit var dialogFactory: DialogFactory
    lateinit var eschatViewModelFactory: ViewModelProvider.Factory
    lateinit var viewStateManager: AppViewStateManager

    // Provide a single activity viewmodels for all fragments to share
    val callViewModel: CallViewModel by activityViewModels { eschatViewModelFactory }

    /**
     * activityViewModels scopes each model to the host activity, so every fragment in that
     * activity gets the same instance; the factory lambda is only evaluated on first access.
     */
    val callWidgetViewModel: CallWidgetViewModel by activityViewModels { eschatViewModelFactory }
    val offTabViewModel: SharedMessageViewModel by activityViewModels { eschatViewModelFactory }
    val pttViewModel: InCallViewModel2 by activityViewModels { eschatViewModelFactory }
    val audioPathViewModel: AudioPathViewModel by activityViewModels { eschatViewModelFactory }
    val pttActivityViewModel: PttActivityViewModel by activityViewModels { eschatViewModelFactory }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Runs after super.onAttach so the fragment is already attached when handed to the
        // permission factory.
        permissionFactory.attachFragment(this)
    }

    fun dismissDialog(tag: String) {
        dialogFactory.dismissDialog(tag)
    }

    /**
     * A null menu item does nothing. A null config passes a null setting to LaunchSetting, which
     * decides visibility. The title becomes the first label from splitSetting, and an empty or
     * null label list keeps the current title.
     */
    fun updateAppSwitcherItem(launcherAppSwitcher: MenuItem?, config: Configuration?) {
        // update visibility
        if (launcherAppSwitcher != null) {
            val setting = config?.appSwitcher?.use
            launcherAppSwitcher.isVisible = LaunchSetting.isValidSetting(setting)

            // update Title
            val setting2 = config?.appSwitcher?.use
            val labels = LaunchSetting.splitSetting(setting2)
            if (!labels.isNullOrEmpty()) {
                // what title to use, depands on the label
                launcherAppSwitcher.title = labels.first()
            }
        }
    }

    /** A large screen (600 dp and wider). */
    fun isTablet(): Boolean = resources.configuration.smallestScreenWidthDp >= 600

    /**
     * Only canStartCall drives the outcome; isPttPressable is just logged. The view state changes
     * only when a call can start and the manager is not locked.
     */
    fun updatePttButton() {
        val isPttPressable = callViewModel.getCurrentOriginateCall().isPttPressable2()
        val canStartCall = callViewModel.getCurrentOriginateCall().canStartCall2()
        Debugger.i("BF", "updateOnscreenPttButton isPttPressable=$isPttPressable canStartCall=$canStartCall viewState=$viewState")
        if (canStartCall) {
            if (!viewStateManager.locked) {
                viewStateManager.changeViewState(viewState)
            }
        }
    }

    /**
     * Uses viewLifecycleOwner, so it must be called while the fragment has a view, otherwise it
     * throws IllegalStateException. Only a busy value of true refreshes the PTT state; false is
     * logged and ignored.
     */
    open fun observeOffTabNavigation() {
        Debugger.i("BF", "observeOffTabNavigation")
        pttActivityViewModel.busy.observe(viewLifecycleOwner, Observer { busy ->
            Debugger.i("BF", "processOffTabNavigation offTabNavigation=$busy")
            if (busy) {
                updatePttButton()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Set on every resume so the options menu callbacks below run for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onStop() {
        super.onStop()
        // Hides the soft keyboard whenever the fragment stops.
        onItemToggled()
    }

    /**
     * If the item holds a SearchView, it is iconified, collapsed and unfocused, and the keyboard
     * is hidden. queryMethod(null, 0) is called in every case to reset the query.
     */
    fun searchWithQuery(menuSearch: MenuItem, queryMethod: (query: String?, lastQueryTime: Long) -> Unit) {
        val searchView = menuSearch.actionView as? SearchView
        if (searchView != null) {
            searchView.isIconified = true
            menuSearch.collapseActionView()
            searchView.clearFocus()
            onItemToggled()
        }

        queryMethod(null, 0)
    }

    /**
     * Inflates nothing; subclasses add their own items.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i("BF", "onCreateOptionsMenu $this")
    }

    /**
     * Diagnostic only: logs each item's title, id, visibility and enabled state without changing
     * the menu.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val size = menu.size()
        Debugger.i("BF", "onPrepareOptionsMenu size=$size f=$this")
        for (i in 0 until size) {
            val item = menu.getItem(i)
            if (item != null) {
                Debugger.i("BF", "onPrepareOptionsMenu item[$i] title=${item.title} id=${item.itemId}" +
                        " isVisible=${item.isVisible} isEnabled=${item.isEnabled}")
            }
        }
    }

    /**
     * Looks the package up through the fragment's context, then again through the application
     * context using the found package name, with flags 0. Returns null when detached or when the
     * name is not found.
     */
    fun getAppPackageInfo(): PackageInfo? {
        try {
            val context = this.context
            if (context != null) {
                val packageInfo = context.packageManager?.getPackageInfo(context.packageName, 0)
                if (packageInfo != null) {
                    return context.applicationContext?.packageManager?.getPackageInfo(packageInfo.packageName, 0)
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // ignore exception
        }
        return null
    }

    /**
     * Reads longVersionCode on API 28 and above, otherwise versionCode. toInt keeps the low 32
     * bits, so 0x1_0000_0005 becomes 5. Returns -1 when no package info is available.
     */
    fun getAppVersionCode(): Int {
        val packageInfo = getAppPackageInfo()
        return (if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo?.longVersionCode
        } else {
            packageInfo?.versionCode?.toLong()
        })?.toInt() ?: -1
    }

    /**
     * For versionName "2.3" and version code 41 this yields "v2.3.41". Without package info it
     * falls back to the "unknown" string, which is null when the fragment is detached.
     */
    fun getVersionString(): String? {
        val unknown = context?.getString(R.string.unknown)
        val build = getAppPackageInfo()?.run {
            "v${versionName}.${getAppVersionCode()}"
        } ?: unknown
        return build
    }

    fun invalidateOptionsMenuSafely() {
        try {
            val activity = this.activity
            // The menu is invalidated only while attached to an activity and isAdded holds; any
            // exception is logged as a warning instead of propagating.
            if (activity != null && this.isAdded) activity.invalidateOptionsMenu()
        } catch (e: Exception) {
            Debugger.w("BF", "invalidateOptionsMenu $e")
        }
    }

    fun isCurrentViewState(): Boolean {
        // Before the LiveData holds a value this is null, so the result is false.
        val currentViewState = callViewModel.viewStateLive.value
        return currentViewState == viewState
    }

    fun showConfirmDialog(
        title: String,
        message: String,
        showProgressBar: Boolean,
        tag: String
    ) {
        // The tag names the dialog so dismissDialog(tag) can close it later.
        dialogFactory.showProgressDialog(title, message, showProgressBar, tag)
    }

    fun showAudioPathWidget() {
        activity?.let { activity ->
            val widget: ESChatWidget = activity.findViewById(R.id.eschat_widget)!!
            widget.mode = Mode.AudioPath

            // The flag lives in the companion object, so the usage toast appears once per process
            // across all fragments.
            if (!audioPathWidgetShown) {
                audioPathWidgetShown = true
                activity.showToast(activity.getString(R.string.audio_path_widget_usage), Toast.LENGTH_LONG)
            }
        }
    }

    @JvmOverloads
    fun showAlertDialog(title: String?, message: String, tag: String, cancelButtonText: String? = context?.getString(R.string.cancel)) {
        dialogFactory.showNoOpDialog(title, message, tag, cancelButtonText)
    }

    @JvmOverloads
    fun showToast(message: String, length: Int = Toast.LENGTH_SHORT) {
        // Does nothing when there is no activity.
        activity?.let { makeToast(it, message, length) }
    }

    @JvmOverloads
    fun showMessage(message: String, emptyViewState: EmptyViewState? = null, snackbarDuration: Int = Snackbar.LENGTH_LONG) {
        activity?.let { act ->
            val parentLayout = act.findViewById<View>(android.R.id.content)!!
            val snackbar = Snackbar.make(parentLayout, message, snackbarDuration)
            val bar = snackbar.view

            bar.findViewById<TextView>(R.id.snackbar_text)!!.let { desc ->
                bar.setBackgroundColor(ContextCompat.getColor(act, R.color.black_40))
                desc.textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                desc.setTextColor(ContextCompat.getColor(act, R.color.white))
            }

            snackbar.show()
        } ?: run {
            // Reached only when no activity is attached.
            Debugger.w("ESB", "Skip showMessage msg=$message")
        }
    }

    open fun onItemToggled() { //Hide keyboard
        val activity = this.activity
        val focusedView = activity?.currentFocus
        // Only a focused view supplies the window token needed to hide the keyboard.
        if (focusedView != null) {
            val inMan = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inMan.hideSoftInputFromWindow(focusedView.windowToken, 0)
        }
    }

    companion object {
        /**
         * Static per process and shared by every BaseFragment instance.
         */
        private var audioPathWidgetShown = false
    }
}
