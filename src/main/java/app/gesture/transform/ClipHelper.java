/*
 * Clips a canvas, when clipping is on, to clipBounds turned by rotation degrees around the bounds'
 * center.
 */
package app.gesture.transform;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

import app.gesture.view.provider.ClipTarget;

import app.gesture.TransformState;

public class ClipHelper implements ClipTarget {

    public final static Matrix tempMatrix = new Matrix();

    public final View view;

    public boolean clipping;
    public float rotation;

    public final RectF clipBounds = new RectF();

    final public RectF displayBounds = new RectF();
    final public RectF rotatedBounds = new RectF();

    public ClipHelper(View view) {
        this.view = view;
    }

    public void clipCanvas(Canvas canvas) {
        if (clipping) {
            // The save is left on the canvas, so the clip stays in force for later drawing until a
            // matching restore.
            canvas.save();
            if (TransformState.equals(rotation, 0f)) {
                canvas.clipRect(clipBounds);
            } else {
                // Clip with the bounds rotated around their center
                canvas.rotate(rotation, clipBounds.centerX(), clipBounds.centerY());
                canvas.clipRect(clipBounds);
                // Rotating back restores the drawing matrix but keeps the rotated clip, so later
                // drawing is unrotated inside a tilted clip.
                canvas.rotate(-rotation, clipBounds.centerX(), clipBounds.centerY());
            }
        }
    }

}
