/*
 * Lets a view be dragged around inside its parent while still reporting taps. ACTION_DOWN records
 * the raw touch point and the offset from it to the view's position. ACTION_MOVE adds that offset
 * to each new raw point, clamps the result inside the parent's margins and moves the view there.
 * ACTION_UP calls onRelease, then onClick if the finger barely moved. The fields set on DOWN are
 * shared with MOVE and UP, so those events rely on a DOWN arriving first.
 */
package app.chat.swipe

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.abs

class DraggableTouchListener(
    private val onClick: (View) -> Unit,
    private val onRelease: (View) -> Unit
) : View.OnTouchListener {

    /**
     * When false, moves are still consumed but the view stays put; release and tap callbacks still
     * fire.
     */
    var draggable = true // Default is draggable

    private var offsetX = 0f
    private var offsetY = 0f
    private var downRawX = 0f
    private var downRawY = 0f

    override fun onTouch(view: View, event: MotionEvent?): Boolean {
        // Runs before the null check on every event and throws ClassCastException if the layout
        // params lack margins.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        if (event == null) return view.onTouchEvent(event)

        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = event.rawX
                downRawY = event.rawY

                // Keeping this offset fixed stops the view jumping under the finger; e.g. view.x
                // 100 and rawX 130 give -30, so a move to rawX 200 places the view at 170.
                offsetX = view.x - downRawX
                offsetY = view.y - downRawY

                true
            }
            MotionEvent.ACTION_UP -> {
                val upRawX = event.rawX
                val upRawY = event.rawY

                val deltaX = upRawX - downRawX
                val deltaY = upRawY - downRawY

                // Fires on every lift, before onClick, whether or not the gesture counts as a tap.
                onRelease(view)

                // A tap needs both deltas under 10 raw pixels; a drift of 6 px in x and 4 px in y
                // still clicks.
                if (abs(deltaX) < 10 && abs(deltaY) < 10) {
                    onClick(view)
                }
                true
            }
            MotionEvent.ACTION_MOVE -> {
                if (draggable) { // Allow movement only if draggable
                    val newX = event.rawX + offsetX
                    val newY = event.rawY + offsetY

                    // Get the parent view (screen boundaries)
                    val parent = view.parent as View
                    val parentWidth = parent.width
                    val parentHeight = parent.height

                    // Calculate the new positions while considering margins
                    val leftBoundary = layoutParams.leftMargin.toFloat()
                    // The right and bottom limits subtract the view size and margin so the whole
                    // view stays inside. When the parent is too small, coerceAtMost is applied
                    // last and wins, so the view can pass the left or top limit.
                    val rightBoundary = (parentWidth - view.width - layoutParams.rightMargin).toFloat()
                    val topBoundary = layoutParams.topMargin.toFloat()
                    val bottomBoundary = (parentHeight - view.height - layoutParams.bottomMargin).toFloat()

                    // Ensure new position doesn't go outside boundaries
                    val clampedX = newX.coerceAtLeast(leftBoundary).coerceAtMost(rightBoundary)
                    val clampedY = newY.coerceAtLeast(topBoundary).coerceAtMost(bottomBoundary)

                    // A zero-duration animation places the view immediately on each move.
                    view.animate()
                        .x(clampedX)
                        .y(clampedY)
                        .setDuration(0)
                        .start()
                }
                true
            }
            else -> view.onTouchEvent(event)
        }
    }

}
