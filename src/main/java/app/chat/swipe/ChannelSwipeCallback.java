/*
 * Turns left swipes on channel list rows into a page change. getSwipeDirs can lock the first row,
 * and onSwiped resolves the swiped row to a channel through the adapter. onSwiped then notifies
 * the listener, logs the channel's state and replaces the content of page 1. A channel with a call
 * opens the call view, and a known channel opens the group members screen. Otherwise nothing is
 * shown. The adapter and listener are public fields assigned after construction.
 */
package app.chat.swipe;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.adapter.ChannelListAdapter;
import com.milalia.eptt.android.managers.Fragments;
import com.milalia.eptt.android.managers.ViewPagerManager;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Callback for left swipes on the channel list.
 */
public final class ChannelSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Set after construction. onSwiped returns early while it is null, but the getSwipeDirs
     * override reads it without a check.
     */
    public ChannelListAdapter adapter;

    /**
     * Notified for each swiped row whose channel resolves, before any navigation. It is
     * dereferenced without a null check, so it must be set before such a swipe.
     */
    public ChannelSwipeListener listener;

    /**
     * Both fields are used only by showFragment.
     */
    public final ViewPagerManager viewPagerManager;
    public final ConnectionFacade commonUseCase;

    public ChannelSwipeCallback(ViewPagerManager vpm, ConnectionFacade commonUseCase) {
        // Drag directions 0 disables dragging, and swipes are allowed only to the left.
        super(0, ItemTouchHelper.LEFT);
        this.viewPagerManager = vpm;
        this.commonUseCase = commonUseCase;
    }


    /**
     * The first row cannot be swiped while its channel is not known and has no call.
     */
    @Override
    public int getSwipeDirs(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder
    ) {

        int pos = viewHolder.getAdapterPosition();
        ESChatChannel channel = adapter.getChannel(pos);
        // Only position 0 can be locked. Every other row keeps the left direction that super
        // returns from the constructor flags.
        if (channel != null && !channel.isKnown() && !channel.hasCall() && pos == 0) {
            return 0;
        }

        return super.getSwipeDirs(recyclerView, viewHolder);

    }

    @Override
    public boolean onMove(
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target
    ) {
        // Returning false means no row ever moves by dragging.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int dir) {
        final int pos = viewHolder.getAdapterPosition();

        switch (dir) {
            case ItemTouchHelper.LEFT:
                // Without an adapter the swipe is ignored completely: no listener call, no log, no
                // navigation.
                if (adapter == null) return;
                final ESChatChannel entry = adapter.getChannel(pos);
                if (entry != null) {
                    listener.onChannelSwiped(entry);
                }
                // When the channel cannot be resolved, the log records null for the name and for
                // both flags.
                final GroupList.Entry group = entry != null ? entry.entry : null;
                Debugger.s(
                        "CHLSWCB",
                        "onSwiped channel="
                                + (group != null ? group.name : null)
                                + " isActive="
                                + (entry != null ? Boolean.valueOf(entry.hasCall()) : null)
                                + " isGroupChannel= "
                                + (entry != null ? Boolean.valueOf(entry.isKnown()) : null)
                                + ' '
                );

                if (entry != null) {
                    // A call takes precedence, so a known channel with a call still opens the call
                    // view.
                    if (entry.hasCall()) {
                        Debugger.i("CHLSWCB", "swipe into channel screen");
                        showFragment(Fragments.CALL_VIEW_FRAGMENT); //Channelscreen
                    } else if (entry.isKnown()) {
                        Debugger.i("CHLSWCB", "swipe into member screen");
                        showFragment(Fragments.GROUP_MEMBERS_FRAGMENT); //memberscreen
                    } else {
                        Debugger.w("CHLSWCB", "onSwiped Skip swiped channel");
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Always targets page index 1. The second argument is 1 when feature 11 is enabled and 0
     * otherwise, and the last argument is always false.
     */
    public final void showFragment(Fragments fragment) {
        ViewPagerManager.Companion.replaceFragment(viewPagerManager, 1, commonUseCase.isFeatureEnabled(11) ? 1 : 0, fragment, false);
    }


}
