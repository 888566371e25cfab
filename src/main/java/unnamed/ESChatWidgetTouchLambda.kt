/*
 * Handles two widget callbacks chosen by flag. Flag 0, on drag release, stores the widget's x and
 * y as a pair in lastPosition. Flag 1, on click, routes to the in-call screen in single call mode
 * and then expands the widget when its mode allows.
 */
package unnamed

import android.view.View
import app.ui.observers.ScrollToLastPageRunnable
import com.milalia.eptt.android.eschatwidget.ESChatWidget
import com.milalia.eptt.android.eschatwidget.Mode
import com.milalia.eptt.android.util.ext.popAllFragmentsInBackStack
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.jcommon.Debugger
import kotlin.jvm.internal.Lambda

class ESChatWidgetTouchLambda (
    private val flag: Int,
    private val `this$0`: ESChatWidget
) : Lambda<Unit>(1), (View) -> Unit {
    override fun invoke(view: View) {
        when (flag) {
            0 -> {
                Debugger.i("EWT", "onRelease ${`this$0`.x},${`this$0`.y}")
                `this$0`.lastPosition = Pair(`this$0`.x, `this$0`.y)
                Debugger.i("EWT", "DragListener onRelease ${`this$0`.lastPosition}")
            }
            1 -> {
                Debugger.i("EWT", "onClick ${`this$0`.mode}")
                if (`this$0`.mode == Mode.SingleCall) {
                    val activity = `this$0`.hostingActivity
                    // Fragments are popped only when tabState is not true, and a null view state
                    // also counts as not true. A true nestedSetting first triggers
                    // popFragmentAndNavBack.
                    if (activity.callViewModel.viewStateLive.value?.tabState != true) {
                        if (activity.callViewModel.viewStateLive.value?.nestedSetting == true) {
                            activity.popFragmentAndNavBack(true)
                        }
                        activity.popAllFragmentsInBackStack()
                    }
                    if (activity.viewPagerManager.cachedTabNames.contains(activity.viewPagerManager.inCallScreenName)) {
                        // If the in-call tab name is already cached, ScrollToLastPageRunnable is
                        // posted with a 100 ms delay; otherwise navToInCallScreenFromIncomingCall
                        // is used.
                        activity.pagerView.postDelayed(ScrollToLastPageRunnable(activity), 100L)
                    } else {
                        activity.inCallScrnNav.navToInCallScreenFromIncomingCall(false, true)
                    }
                }
                // Runs in every mode after any single call routing, and a widget that is already
                // expanded is left alone.
                if (!`this$0`.isExpanded() && `this$0`.mode.clickableToExpand) {
                    `this$0`.setExpanded(true)
                }
            }
            else -> throw NullPointerException()
        }
    }
}
