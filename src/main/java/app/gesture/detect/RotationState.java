/*
 * Holds the state of a two-finger rotation: start and current angle and span, plus tracking and
 * rotating flags. reset ends tracking and, when rotating was on, changes fields of the owner's
 * GestureController; computeAngle returns the angle from pointer 0 to pointer 1 in degrees.
 */
package app.gesture.detect;

import android.view.MotionEvent;

import com.alexvasilkov.gestures.GestureController;

public class RotationState {
    public final RotationOwner owner;

    public boolean tracking;
    public boolean rotating;

    public float startAngle;
    public float startSpan;

    public float currentAngle;
    public float currentSpan;
    public float spanDelta;

    public RotationState(RotationOwner owner) {
        this.owner = owner;
    }

    public final void reset() {
        if (tracking) {
            tracking = false;
            if (rotating) {
            	// The owner must be a GestureController.b_2, or this cast throws
            	// ClassCastException.
            	GestureController gc = ((GestureController.b_2) owner).this$0;
            	if (gc.t) {
            		gc.N.h_3 = false;
            	}
            	gc.t = false;
                gc.A = true;
                rotating = false;
            }
        }
    }

    public final float computeAngle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    public interface RotationOwner {
    }
}
