/*
 * Returns one text view from the hosting activity's binding on each call: flag 0 gives
 * subtitleText, flag 1 gives titleText, and any other flag throws.
 */
package unnamed

import android.widget.TextView
import com.milalia.eptt.android.eschatwidget.ESChatWidget
import kotlin.jvm.internal.Lambda

class ESChatWidgetTextViewLambda (
    private val flag: Int,
    private val `this$0`: ESChatWidget
) : Lambda<TextView>(0), () -> TextView {
    override fun invoke(): TextView {
        when (flag) {
            0 -> return `this$0`.hostingActivity.binding.subtitleText
            1 -> return `this$0`.hostingActivity.binding.titleText
            else -> throw NullPointerException()
        }
    }
}
