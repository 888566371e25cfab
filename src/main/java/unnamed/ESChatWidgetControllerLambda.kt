package unnamed

import app.call.control.CallController
import kotlin.jvm.internal.Lambda

/**
 * Flag 0 hides the call controller and flag 1 shows it; any other flag throws.
 */
class ESChatWidgetControllerLambda(
    private val flag: Int,
    private val `this$0`: CallController
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        when (flag) {
            0 -> `this$0`.hide()
            1 -> `this$0`.show()
            else -> throw NullPointerException()
        }
    }
}
