package app.chat.swipe;

import com.milalia.eptt.core.common.GroupList;

/**
 * Interface definition for a callback to be invoked when a group swipe (to the left) is performed.
 *
 */
public interface GroupSwipeListener {

    /**
     * Called when a group swipe (to the left) is performed.
     *
     * @param entry The model info for the selected group.
     */
    void onGroupSwiped(GroupList.Entry entry);
}
