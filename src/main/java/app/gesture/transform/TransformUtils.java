/*
 * Blends two transform states: zoom and rotation are blended around the first state's pivot, then
 * that pivot is shifted toward the second one.
 */
package app.gesture.transform;

import android.graphics.Matrix;

import app.gesture.TransformState;

public class TransformUtils {

    public static final Matrix tempMatrix = new Matrix();
    public static final Matrix deltaMatrix = new Matrix();

    public static void interpolateState(TransformState out, TransformState state, float stateX, float stateY,
                                 TransformState otherState, float otherX, float otherY, float amount) {

        out.set(state);

        if (!TransformState.equals(state.zoom, otherState.zoom)) {
            float z = lerp(state.zoom, otherState.zoom, amount);
            out.zoomTo(z, stateX, stateY);
        }

        final float a = state.rotation;
        final float b = otherState.rotation;
        // Rotation takes the short way round. Example: a of 170 and b of -170 differ by 340, so b
        // becomes 190 and half way gives 180, not 0.
        float rotation = Float.NaN;
        // When abs(delta) > 180 we have to rotate in the other direction

        if (Math.abs(a - b) <= 180) {
            rotation = TransformState.equals(a, b) ? Float.NaN : lerp(a, b, amount);
        } else {
            // Shifting negative angles by 360 degrees
            final float aPos = (a < 0 ? a + 360 : a);
            final float bPos = (b < 0 ? b + 360 : b);
            rotation = TransformState.equals(aPos, bPos) ? Float.NaN : lerp(aPos, bPos, amount);
        }

        // rotation stays NaN when the angles match, which skips the matrix step.
        if (!Float.isNaN(rotation)) {
            // Rotating by delta instead of setting exact angle
            out.matrix.postRotate(-out.rotation + rotation, stateX, stateY);

            out.updateFromMatrix(false, true);
        }

        // Example: stateX 100, otherX 300 and amount 0.25 move out by 50.
        float deltaX = lerp(0, otherX - stateX, amount);
        float deltaY = lerp(0, otherY - stateY, amount);
        out.translateBy(deltaX, deltaY);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * progress is not clamped, so values outside 0 to 1 extrapolate.
     */
    public static float lerp(float from, float to, float progress) {
        return from + progress * (to - from);
    }
}
