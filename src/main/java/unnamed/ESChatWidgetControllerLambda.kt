package unnamed

import com.milalia.eptt.android.eschatwidget.ESChatWidget
import kotlin.jvm.internal.Lambda

/**
 * Flag 0 hides the widget and flag 1 shows it; any other flag throws.
 */
class ESChatWidgetControllerLambda(
    private val flag: Int,
    private val `this$0`: ESChatWidget
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (flag) {
            0 -> `this$0`.hide()
            1 -> `this$0`.show()
            else -> throw NullPointerException()
        }
    }
}
