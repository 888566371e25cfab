package app.gesture.view.provider;

import com.alexvasilkov.gestures.GestureController;

/**
 * Controller provider interface
 */
public interface ControllerProvider {

    /**
     * Should provide GestureController instance
     */
    GestureController getController();
}
