package app.gesture.view.provider;

import app.gesture.animation.PositionAnimator;

/**
 * Implemented by views that expose a PositionAnimator.
 */
public interface PositionAnimatorProvider {

    /**
     * Should provide {@link PositionAnimator} instance
     */
    PositionAnimator getPositionAnimator();
}
