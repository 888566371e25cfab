package app.gesture.detect;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A ScaleGestureDetector that limits the quick scale factor to the direction
 * of the vertical finger movement.
 */
public class QuickScaleDetector extends ScaleGestureDetector {

	public float currentY;
	public float previousY;

	public QuickScaleDetector(Context context, OnScaleGestureListener listener) {
		super(context, listener);

		// Feed a cancel event to start from a clean detector state
		long now = System.currentTimeMillis();

		MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
		onTouchEvent(e);
		e.recycle();
	}

	@Override
	public float getScaleFactor() {
		float scaleFactor = super.getScaleFactor();

		// The span equals its vertical part only when there is no horizontal span, as with
		// one-finger quick scale.
		boolean verticalScaling = isQuickScaleEnabled() && getCurrentSpan() == getCurrentSpanY();
		if (verticalScaling) {
			// A factor that agrees with the finger direction is kept but clamped to 0.8 to 1.25
			// per event. Down zooms in, up zooms out. A disagreeing factor becomes 1, so there is
			// no change.
			if (currentY > previousY && scaleFactor > 1 || currentY < previousY && scaleFactor < 1) {
				scaleFactor = Math.max(0.8f, Math.min(scaleFactor, 1.25f));
			} else {
				scaleFactor = 1f;
			}
		}

		return scaleFactor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		previousY = currentY;
		currentY = event.getY();

		final int action = event.getActionMasked();
		// On down, the stale Y from the last gesture is dropped, so the first move compares
		// against the touch point.
		if (action == MotionEvent.ACTION_DOWN) {
			previousY = event.getY();
		}

		return ret;
	}
}
