package app.chat.swipe;

/**
 * Interface definition for a callback to be invoked when a member swipe (to the left) is performed.
 *
 */
public interface MemberSwipeListener {

    /**
     * Called when a member swipe (to the left) is performed.
     *
     */
    void onSwipeLeft();
}
