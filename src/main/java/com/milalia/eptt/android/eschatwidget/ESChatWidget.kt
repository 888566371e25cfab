/*
 * Keeps a draggable call widget on the PTT activity screen that switches between a minimized
 * bubble and an expanded view showing a fragment chosen by the mode. Call status drives
 * updateCallMode, which sets mode. The mode setter updates the title and subtitle, shows or hides
 * the widget and calls setExpanded. setExpanded swaps in the fragment, centres the widget and
 * toggles the overlay, the minimize icon and dragging. Activity lifecycle events handle position:
 * pause stores x and y in shared preferences under orientation-case keys, and resume restores them
 * when they fit the screen or else centres the widget. lastPosition, shared by these paths, is the
 * spot the widget returns to when it is minimized.
 */
package com.milalia.eptt.android.eschatwidget

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.lifecycleScope
import app.config.ConfigurationManager
import app.call.events.CallStatusEvent
import app.chat.swipe.DraggableTouchListener
import app.drawer.dsl.ViewUtils
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.expandable.ExpandableTransformationWidget
import com.google.android.material.expandable.ExpandableWidgetHelper
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.di.base.BaseWidgetFragment
import com.milalia.eptt.core.common.Configuration
import com.milalia.eptt.jcommon.Debugger
import kotlinx.coroutines.launch
import unnamed.ESChatWidgetTouchLambda

/**
 * Must be inflated with a PttActivity as its context: init casts the context and registers the
 * widget as an observer of that activity's lifecycle, and the lazy views below read the activity's
 * binding.
 */
class ESChatWidget(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs),
    ExpandableTransformationWidget,
    LifecycleObserver,
    ConfigurationManager.ConfigListener {
    /**
     * Implemented by parties that react when the widget expands or collapses; setExpanded calls
     * each one after applying its own changes.
     */
    interface Listener {
        fun onExpandedChanged(isExpanded: Boolean)
    }

    /**
     * Latest app configuration from the ConfigListener callback. While it is null, prefKeys and
     * isWithinBounds take their _PORT and width-height cases.
     */
    private var configuration: Configuration? = null

    val listeners: SynchronizedList<Listener> = SynchronizedList()

    /**
     * Each lazy view is resolved from hostingActivity's binding on first access, so none may be
     * read before that binding exists; afterwards each stays tied to the view it first found.
     */
    private val parentLayout: ConstraintLayout by lazy {
        hostingActivity.binding.contentLayout
    }

    private val minimizeWidgetOverlay: FrameLayout by lazy {
        hostingActivity.binding.minimizeOverlay
    }

    private val title: TextView by lazy {
        minimizeWidgetOverlay.findViewById(R.id.minimize_widget_title)
    }

    private val subtitle: TextView by lazy {
        minimizeWidgetOverlay.findViewById(R.id.minimize_widget_subtitle)
    }

    private val fragmentContainer: FragmentContainerView by lazy {
        hostingActivity.binding.fragmentContainer
    }

    /**
     * Spot the widget returns to when minimized. It is set when expanding, by storePosition and
     * from preferences on resume.
     */
    lateinit var lastPosition: Pair<Float, Float>
    /**
     * Used to post the visibility change in showWidget onto the main thread's queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The main entry for state changes. None hides and collapses the widget; any other mode shows
     * an invisible widget, expanded if the mode is expandable, unless showOnActiveCalls is true.
     * The title falls back to the defaultTitle string resource when the mode's title is empty, so
     * a title of "" with a resource id shows that resource, while defaultTitle -1 shows the empty
     * title.
     */
    var mode: Mode = Mode.None
        set(value) {
            Debugger.i(TAG, "mode: ${field.name} -> ${value.name}")
            field = value
            if (value == Mode.None) {
                showWidget(show = false, expanded = false)
            } else if (value.showOnActiveCalls != true && visibility != View.VISIBLE) {
                showWidget(show = true, expanded = value.expandable)
            }
            title.apply {
                text = if (value.title.isEmpty() && value.defaultTitle != -1) {
                    resources.getString(value.defaultTitle)
                } else {
                    value.title
                }
                setTextColor(context.getColor(value.titleColor))
            }
            subtitle.text = value.subtitle

            // Expand immediately if not minimizable
            setExpanded(!value.minimizable && value.expandable)

            // After updating mode, if not expanded, remove the widget fragments
            if (!isExpanded()) {
                Debugger.i(TAG, "removeFragments")
                // Each BaseWidgetFragment is removed in its own transaction; an
                // IllegalStateException from one removal is printed and the loop goes on with the
                // rest.
                hostingActivity.supportFragmentManager.also { fm ->
                    fm.fragments
                        .filterIsInstance(BaseWidgetFragment::class.java)
                        .forEach { fragment ->
                            try {
                                ViewUtils.inTransaction(fm) { it.remove(fragment) }
                            } catch (e: IllegalStateException) {
                                e.printStackTrace()
                            }
                        }
                }
            }
        }

    /**
     * Horizontally centred and a quarter of the way down. With a 1080x1920 display and a 200 px
     * wide widget: x = 540 − 100 = 440 and y = 1920 / 4 = 480. measuredWidth is 0 before the first
     * measure pass, which gives x = 540.
     */
    private val centerPosition: Pair<Float, Float>
        get() = resources.displayMetrics.run {
            val centerX = widthPixels / 2f - measuredWidth / 2f
            // 1/4 height of screen
            val centerY = heightPixels / 4f
            centerX to centerY
        }

    /**
     * When the configured allowedScreenOrientations use is 2 the _LAND keys are used; any other
     * value, or no configuration, gives the _PORT keys, so the two cases keep separate positions.
     */
    private val prefKeys: Pair<String, String>
        get() {
            val allowedScreenOrientations = configuration?.allowedScreenOrientations?.use
            return if (allowedScreenOrientations == 2) {
                PREF_X_LAND to PREF_Y_LAND
            } else {
                PREF_X_PORT to PREF_Y_PORT
            }
        }

    /**
     * Preferences file named after the app package, in private mode, fetched from the activity on
     * each access.
     */
    private val sharedPreferences: SharedPreferences?
        get() = hostingActivity.getSharedPreferences(
            context.packageName,
            Context.MODE_PRIVATE
        )

    private val withinScreen: Boolean
        get() = isWithinBounds(x to y)

    /**
     * Expansion changes at once, but the visibility change is posted to the main handler and so
     * takes effect after the current message. The overlay is shown at once, and only when the
     * widget is shown and, after setExpanded, expanded. Hidden means INVISIBLE, so the widget
     * keeps its layout space.
     */
    fun showWidget(show: Boolean, expanded: Boolean) {
        Debugger.i(TAG, "setVisibility show=$show,expanded=$expanded")
        if (expanded != isExpanded()) {
            setExpanded(expanded)
        }
        mainHandler.post {
            visibility = if (show) VISIBLE else INVISIBLE
        }
        showMinimizeOverlay(isExpanded() && show)
    }

    fun showFragmentContainer(visible: Boolean) {
        Debugger.i(TAG, "showFragmentContainer $visible")
        // GONE, unlike the widget's INVISIBLE, takes the container out of layout.
        fragmentContainer.visibility = if (visible) VISIBLE else GONE
    }

    fun showMinimizeIcon(visible: Boolean) {
        hostingActivity.binding.minimizeIcon.visibility = if (visible) VISIBLE else INVISIBLE
    }

    fun showMinimizeOverlay(visible: Boolean) {
        minimizeWidgetOverlay.visibility = if (visible) VISIBLE else GONE
        // Anchor to ptt button placeholder so that widget is always above the ptt button
        ViewUtils.modifyConstraints(parentLayout, null, { it.run {
            // The top of the overlay is pinned to the parent and its bottom to the PTT placeholder
            // or the parent bottom. Height 0 (match constraint) makes the overlay fill that span.
            constrainHeight(R.id.minimize_widget_overlay, 0)
            connect(R.id.minimize_widget_overlay, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)

            // The PTT button is looked up on every call. When it is present and visible, the
            // placeholder is kept INVISIBLE so that it still takes space and the overlay can end
            // above it.
            val findViewById: Button? = hostingActivity.findViewById(R.id.btn_ptt)
            if (findViewById != null && findViewById.isVisible) {
                setVisibility(R.id.ptt_button_placeholder, View.INVISIBLE)

                connect(R.id.minimize_widget_overlay, ConstraintSet.BOTTOM, R.id.ptt_button_placeholder, ConstraintSet.TOP)
            } else {
                // Ptt button not visible, use bottom as anchor
                setVisibility(R.id.ptt_button_placeholder, View.GONE)
                connect(R.id.minimize_widget_overlay, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
        } }, 0)
    }

    /**
     * No active call gives None. An active call gives MultiCalls when the alternate feature is
     * enabled, else SingleCall. The setter runs only when the mode differs, so repeated events
     * with the same result change nothing.
     */
    fun updateCallMode() {
        val oldModeName = mode.name
        val channelMode = hostingActivity.commonUseCase.isAlternateFeatureEnabled()
        val newMode = when {
            !hostingActivity.callManager.isCallActive -> Mode.None
            hostingActivity.commonUseCase.isAlternateFeatureEnabled() -> Mode.MultiCalls
            else -> Mode.SingleCall
        }
        if (newMode != mode) {
            Debugger.i(TAG, "updateCallMode channelMode=$channelMode $oldModeName -> ${newMode.name}")
            mode = newMode
        }
    }

    /**
     * The helper holds the expanded flag. setExpanded updates it last, so during that method
     * isExpanded still reports the old state.
     */
    override fun isExpanded(): Boolean = expandedWidgetHelper.isExpanded

    /**
     * On destroy the position is saved once more and the widget stops observing the activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun cleanup() {
        Debugger.i(TAG, "cleanup")
        storePosition()
        hostingActivity.lifecycle.removeObserver(this)
    }

    override fun getExpandedComponentIdHint(): Int = expandedWidgetHelper.expandedComponentIdHint

    override fun setExpandedComponentIdHint(expandedComponentIdHint: Int) {
        expandedWidgetHelper.expandedComponentIdHint = expandedComponentIdHint
    }

    /**
     * Assigned in init; the ExpandableTransformationWidget methods delegate to it.
     */
    private lateinit var expandedWidgetHelper: ExpandableWidgetHelper

    /**
     * Shared by the overlay and the minimize icon; each tap toggles the expanded state.
     */
    private val clickListener = View.OnClickListener { setExpanded(!isExpanded()) }

    /**
     * The work is posted to the view's queue, so x, y and the measured size are read later on the
     * UI thread. If both reads give 0 (a missing key reads as the current x or y), both keys are
     * removed first. An off-screen widget is centred. A complete stored pair is then applied
     * instantly (duration 0) when it fits, or else cleared and replaced by centring; a single
     * stored key means no restore.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun moveToLastPosition() {
        post {
            sharedPreferences?.let { prefs ->
                val (prefXKey, prefYKey) = prefKeys
                Debugger.i(
                    TAG, "onResume " +
                            "x=${x},y=$y," +
                            "prefX=${prefs.contains(prefXKey)}(${prefs.getFloat(prefXKey, x)})," +
                            "prefY=${prefs.contains(prefYKey)}(${prefs.getFloat(prefYKey, y)})"
                )
                if (prefs.getFloat(prefXKey, x) == 0f && prefs.getFloat(prefYKey, y) == 0f) {
                    prefs.edit {
                        remove(prefXKey)
                        remove(prefYKey)
                    }
                }
                if (!withinScreen) {
                    center()
                }
                // lastPosition is taken from the stored floats. The stored keys decide whether a
                // restore happens at all.
                if (prefs.contains(prefXKey) && prefs.contains(prefYKey)) {
                    // Move to last position
                    lastPosition = prefs.getFloat(prefXKey, x) to prefs.getFloat(prefYKey, y)
                    if (isWithinBounds(lastPosition)) {
                        Debugger.i(TAG, "moveToLastPosition (${x},${y}) -> $lastPosition}")
                        animateTo(lastPosition.first, lastPosition.second, duration = 0)
                    } else {
                        Debugger.i(TAG, "moveLastPosition outside bounds center")
                        clearStoredPosition()
                        center()
                    }
                }
            }
        }
    }

    /**
     * Android configuration change, such as rotation; reruns the position restore.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration?) {
        super.onConfigurationChanged(newConfig)
        Debugger.i(TAG, "onConfigurationChanged orientation=${newConfig?.orientation}")
        moveToLastPosition()
    }

    /**
     * App configuration from ConfigurationManager. It is only stored here, and read later by
     * prefKeys and isWithinBounds.
     */
    override fun onConfigurationChanged(configuration: Configuration?) {
        this.configuration = configuration
    }

    fun center() {
        Debugger.i(TAG, "center")
        // Animates to centerPosition over the default 500 ms.
        animateTo(centerPosition.first, centerPosition.second)
    }

    fun removePreference(key: String) {
        // Edits only when the key exists, so clearing an absent position writes nothing.
        if (sharedPreferences?.contains(key) == true) {
            sharedPreferences?.edit { remove(key) }
        }
    }

    /**
     * Touch handling for the widget; setExpanded switches its draggable flag off while the widget
     * is expanded.
     */
    private val dragListener = DraggableTouchListener(
        onClick = ESChatWidgetTouchLambda(1, this),
        onRelease = ESChatWidgetTouchLambda(0, this)
    )

    /**
     * Set in init from the context and replaced by setup.
     */
    lateinit var hostingActivity: PttActivity

    /**
     * The helper is created before any call to isExpanded. Adding the observer to a lifecycle
     * already past CREATE replays the missed events to it, so the ON_CREATE and ON_RESUME handlers
     * can run right away.
     */
    init {
        Debugger.i(TAG, "init")
        expandedWidgetHelper = ExpandableWidgetHelper(this)

        setOnTouchListener(dragListener)

        hostingActivity = context as PttActivity
        context.lifecycle.addObserver(this)
    }

    /**
     * Wires the shared toggle listener to both the overlay and the minimize icon.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun setupMinimizeWidgetClickListener() {
        Debugger.i(TAG, "setup minimize widget listeners")
        minimizeWidgetOverlay.setOnClickListener(clickListener)
        hostingActivity.binding.minimizeIcon.setOnClickListener(clickListener)
    }

    /**
     * On pause, and from cleanup, the current spot is saved under the current keys if it fits the
     * screen. Otherwise the stored keys are removed and lastPosition falls back to the centre, so
     * a later minimize lands on screen.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun storePosition() {
        Debugger.i(
            TAG,
            "storePosition x=${x},y=${y}," +
                    (if (::lastPosition.isInitialized) {
                        "last=${lastPosition},"
                    } else {
                        ""
                    }) +
                    "withinScreen=" + withinScreen
        )
        if (withinScreen) {
            lastPosition = x to y
            Debugger.i(TAG, "savePosition $lastPosition")
            val (prefXKey, prefYKey) = prefKeys
            sharedPreferences?.edit {
                putFloat(prefXKey, lastPosition.first)
                putFloat(prefYKey, lastPosition.second)
            }
        } else {
            clearStoredPosition()
            // Reset last position to within screen
            Debugger.i(TAG, "Not within screen, set last to $centerPosition")
            lastPosition = centerPosition
        }
    }

    @SuppressLint("SetTextI18n")
    fun clearStoredPosition() {
        // Clear prefs
        val (prefXKey, prefYKey) = prefKeys
        // Removes only the current orientation case's pair; the other case's pair stays stored.
        removePreference(prefXKey)
        removePreference(prefYKey)
    }

    /**
     * True when the whole widget rectangle, from position plus measured size, lies on the display.
     * With orientation use 2 the display's width and height swap roles. On a 1080x1920 display
     * with a 200x100 widget at (900, 50), the default test fails (1100 > 1080) while that branch
     * passes (1100 ≤ 1920, 150 ≤ 1080). Any other value yields null and falls back to the default
     * test.
     */
    fun isWithinBounds(position: Pair<Float, Float>): Boolean {
        // screen size
        val right = resources.displayMetrics.widthPixels
        val bottom = resources.displayMetrics.heightPixels
        val viewX = position.first
        val viewY = position.second

        return configuration?.allowedScreenOrientations?.use?.let {
            if (it == 2) {
                viewX >= 0f && viewX + measuredWidth <= bottom && viewY >= 0f && viewY + measuredHeight <= right
            } else {
                null
            }
        } ?: (viewX >= 0f && viewX + measuredWidth <= right && viewY >= 0f && viewY + measuredHeight <= bottom)
    }

    fun animateTo(targetX: Float, targetY: Float, duration: Long = 500L) {
        Debugger.i(
            TAG,
            "move (${x},${y}) -> x=${targetX},y=${targetY},duration=${duration}"
        )
        // Sets absolute x and y through the view's property animator; duration 0 moves without
        // visible motion.
        animate().x(targetX).y(targetY).setDuration(duration).start()
    }

    fun moveToDefault() {
        Debugger.i(TAG, "moveToDefault")
        // Centred horizontally and three quarters down: on a 1920 px tall display, y = 1440.
        animateTo(centerPosition.first, resources.displayMetrics.heightPixels * 0.75f)
    }

    /**
     * Expanding launches a coroutine on the activity's lifecycleScope that replaces the widget
     * container with the mode's fragment, if the mode has one. When that job completes, the
     * container is shown, the current spot is saved as lastPosition and the widget centres.
     * Collapsing animates back to lastPosition and hides the container and icon. Either way,
     * dragging, the overlay and listeners are updated before the helper's setExpanded, whose
     * result is returned. Repeating the current state reaches only the helper.
     */
    override fun setExpanded(newIsExpanded: Boolean): Boolean {
        Debugger.i(
            TAG,
            "setExpanded ${isExpanded()} -> $newIsExpanded"
        )
        if (newIsExpanded != isExpanded()) {
            // State changed
            if (newIsExpanded) {
                hostingActivity.lifecycleScope.launch {
                    // inflate new fragment
                    mode.let { m ->
                        Debugger.i(TAG, "swapFragment mode=${m.name} f=${m.fragment}")
                        val f = m.fragment
                        if (f != null) {
                            hostingActivity.supportFragmentManager.apply {
                                beginTransaction().apply {
                                    replace(R.id.eschat_widget_container, f, null)
                                    commit()
                                }
                            }
                        }
                    }
                }.invokeOnCompletion { _ ->
                    // onComplete => expanded
                    showFragmentContainer(true)
                    // Save position before centering
                    lastPosition = x to y
                    Debugger.i(TAG, "expanding $lastPosition")
                    center()
                    if (mode.showMinIcon) {
                        showMinimizeIcon(true)
                    }
                }
            } else {
                // Minimizing
                Debugger.i(TAG, "minimizing $lastPosition")
                animateTo(lastPosition.first, lastPosition.second)
                showFragmentContainer(false)
                showMinimizeIcon(false)
            }
            // Disable dragging while not minimized
            dragListener.draggable = !newIsExpanded
            showMinimizeOverlay(newIsExpanded)
            listeners.forEach { it.onExpandedChanged(newIsExpanded) }
        } else {
            Debugger.i(TAG, "setExpanded: Ignore change")
        }
        return expandedWidgetHelper.setExpanded(newIsExpanded)
    }

    /**
     * The subtitle is kept on callMode even when that is not the current mode, so the mode setter
     * shows it once that mode becomes current; the label changes now only for the current mode.
     */
    fun setSubtitle(newSubtitle: String, callMode: Mode) {
        Debugger.s(TAG, "setSubtitle \"$newSubtitle\" mode=${callMode.name}")
        if (mode == callMode) {
            subtitle.text = newSubtitle
        }
        callMode.subtitle = newSubtitle
    }

    /**
     * Works like setSubtitle, for the title and its colour resource, which is resolved through
     * context.getColor.
     */
    fun setTitle(newTitle: String, newTitleColor: Int, callMode: Mode) {
        Debugger.s(TAG, "setTitle \"$newTitle\" color=$newTitleColor,mode=${callMode.name}")
        if (mode == callMode) {
            title.apply {
                text = newTitle
                setTextColor(context.getColor(newTitleColor))
            }
        }
        callMode.title = newTitle
        callMode.titleColor = newTitleColor
    }

    /**
     * Joins the widget to its activity and its mode to the running calls, then puts it back where
     * it was; run when the activity starts and when the widget configuration changes.
     */
    fun setup(activity: PttActivity) {
        Debugger.i(TAG, "setup")
        hostingActivity = activity
        updateCallMode()
        moveToLastPosition()
    }

    /** A new call status: the mode follows the calls (none, one call, several channels). */
    fun onCallStatus(status: CallStatusEvent) {
        Debugger.i(TAG, "onCallStatus active=${status.activeCount},reason=${status.reason}")
        updateCallMode()
    }

    /** Forgets the session's widget: no mode, and no stored position. */
    fun flush() {
        Debugger.i(TAG, "flush")
        mode = Mode.None
        clearStoredPosition()
    }

    /**
     * show keeps the current expanded state, while hide always collapses as well.
     */
    fun show() = showWidget(show = true, expanded = isExpanded())

    fun hide() = showWidget(show = false, expanded = false)

    /**
     * TAG marks every log line. The four keys name the stored x and y for each orientation case,
     * picked by prefKeys.
     */
    companion object {
        const val TAG = "EWT"
        const val PREF_Y_PORT = "WIDGET_Y_PORT"
        const val PREF_Y_LAND = "WIDGET_Y_LAND"
        const val PREF_X_PORT = "WIDGET_X_PORT"
        const val PREF_X_LAND = "WIDGET_X_LAND"
    }
}
