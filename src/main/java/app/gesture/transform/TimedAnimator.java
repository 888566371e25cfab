/*
 * Animates one float from startValue to endValue over duration milliseconds with
 * accelerate-decelerate easing, recomputing currentValue from elapsed time on each update call.
 */
package app.gesture.transform;

import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class TimedAnimator {
	public final Interpolator interpolator = new AccelerateDecelerateInterpolator();

	public long startTime;
	public long duration = 250;

	public float currentValue;
	public float startValue;
	public float endValue;

	public boolean finished = true;

	/**
	 * Returns true only for in-between frames; the final step sets endValue and finished yet
	 * returns false. Example: 0 to 100 at 125 of 250 ms gives 50.
	 */
	public boolean update() {
		boolean updated = false;
		if (!finished) {
			long elapsedTime = SystemClock.elapsedRealtime() - startTime;
			if (elapsedTime >= duration) {
				currentValue = endValue;
				finished = true;
			} else {
				float range = endValue - startValue;
				float factor = (float) elapsedTime / duration;
				factor = interpolator.getInterpolation(factor);
				currentValue = startValue + range * factor;
				updated = true;
			}
		}
		return updated;
	}
}
