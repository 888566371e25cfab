/*
 * Turns left swipes on group list rows into navigation. onSwiped maps the row position to a group
 * entry from the adapter and notifies the listener. It logs the name, then opens the in-call
 * screen when the group is in a call, or the group members page otherwise. The adapter and
 * listener are public fields set after construction.
 */
package app.chat.swipe;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.call.ConnectionFacade;
import app.drawer.dsl.CallNavigator;
import app.drawer.dsl.ViewUtils;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.adapter.GroupListAdapter;
import com.milalia.eptt.android.managers.Fragments;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.core.common.GroupList;

public final class GroupSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Its entries list is indexed directly by adapter position. While this is null, swipes are
     * ignored.
     */
    public GroupListAdapter adapter;

    public GroupSwipeListener listener;

    public final ViewPagerManager viewPagerManager;
    public final CallNavigator cwTabNav;
    public final ConnectionFacade commonUseCase;

    public GroupSwipeCallback(ViewPagerManager vpm, CallNavigator cwTabNav, ConnectionFacade commonUseCase) {
        super(0, ItemTouchHelper.LEFT);
        this.viewPagerManager = vpm;
        this.cwTabNav = cwTabNav;
        this.commonUseCase = commonUseCase;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
        final int pos = viewHolder.getAdapterPosition();

        switch (dir) {
            case ItemTouchHelper.LEFT:
                if (adapter == null) return;
                // Positions outside the list, such as -1 for a row no longer in the adapter, give
                // null. A null entry means no listener call and no navigation, only a log with a
                // null name.
                final GroupList.Entry entry = pos >= 0 && pos < adapter.entries.size() ? adapter.entries.get(pos) : null;

                if (entry != null) {
                    listener.onGroupSwiped(entry);
                }
                LogUtil.log(new StringBuilder("onSwiped group="), entry != null ? entry.name : null, "GLSWL");

                if (entry != null) {
                    // A group in a call goes through the call navigator with false and true. Any
                    // other group opens GROUP_MEMBERS_FRAGMENT on page 1.
                    if (ViewUtils.INSTANCE.isGroupInCall(entry)) {
                        cwTabNav.navToInCallScreenFromIncomingCall(false, true);
                    } else {
                        ViewPagerManager.Companion.replaceFragment(viewPagerManager, 1, this.commonUseCase.isFeatureEnabled(11) ? 1 : 0, Fragments.GROUP_MEMBERS_FRAGMENT, false);
                    }
                }
                break;
            default:
                break;
        }
    }

}
