/*
 * Turns a left swipe on a group member row into a listener call and a switch of page 1 to a list
 * screen. The swiped row itself is never inspected.
 */
package app.chat.swipe;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.managers.Fragments;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.jcommon.Debugger;

public final class GroupMemberSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Called before navigation on every left swipe. There is no null check, so it must be set
     * before swipes happen.
     */
    public MemberSwipeListener listener;

    public final ViewPagerManager viewPagerManager;
    public final ConnectionFacade commonUseCase;

    public GroupMemberSwipeCallback(ViewPagerManager vpm, ConnectionFacade commonUseCase) {
        super(0, ItemTouchHelper.LEFT);
        this.viewPagerManager = vpm;
        this.commonUseCase = commonUseCase;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
        switch (dir) {
            case ItemTouchHelper.LEFT:
                Debugger.i("GMLSCB", " user swiped to the left ");
                listener.onSwipeLeft();
                // Shows CHANNEL_LIST_FRAGMENT when the alternate feature is enabled, else
                // GROUP_MEMBER_LIST. The index argument is 1 or 0 depending on feature 11.
                ViewPagerManager.Companion.replaceFragment(viewPagerManager, 1, commonUseCase.isFeatureEnabled(11) ? 1 : 0,
                        commonUseCase.isAlternateFeatureEnabled() ? Fragments.CHANNEL_LIST_FRAGMENT : Fragments.GROUP_MEMBER_LIST, false);
                break;
            default:
                break;
        }
    }

}
