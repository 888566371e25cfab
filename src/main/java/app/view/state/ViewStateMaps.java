/*
 * Four fixed lookup tables map view states to integer codes, one each for call, emergency, idle
 * and PTT modes, and INSTANCE is a single shared holder. The same view can map to different codes
 * in different tables, and a view missing from a table gives null from get.
 */
package app.view.state;

import com.milalia.eptt.android.viewState.ViewState;

import java.util.Map;

import kotlin.Pair;

import kotlin.collections.MapsKt;

public final class ViewStateMaps {
    /**
     * For example, GroupListViewState gives 1 here, 7 in the emergency and PTT tables, and null in
     * the idle table.
     */
    public static final Map<ViewState, Integer> callStateCodes = MapsKt.mapOf(
            new Pair(ViewState.ContactListViewState.INSTANCE, 0),
            new Pair(ViewState.ChannelListViewState.INSTANCE, 1),
            new Pair(ViewState.GroupListViewState.INSTANCE, 1),
            new Pair(ViewState.MessageViewState.INSTANCE, 2),
            new Pair(ViewState.MapViewState.INSTANCE, 3),
            new Pair(ViewState.RecentsListViewState.INSTANCE, 4),
            new Pair(ViewState.GroupMembersViewState.INSTANCE, 1)
    );
    public static final Map<ViewState, Integer> emergencyStateCodes = MapsKt.mapOf(
            new Pair(ViewState.ContactListViewState.INSTANCE, 0),
            new Pair(ViewState.GroupListViewState.INSTANCE, 7),
            new Pair(ViewState.MessageViewState.INSTANCE, 2),
            new Pair(ViewState.MapViewState.INSTANCE, 3),
            new Pair(ViewState.GroupMembersViewState.INSTANCE, 8)
    );
    /**
     * Only five views appear here; group list and group members have no idle code.
     */
    public static final Map<ViewState, Integer> idleStateCodes = MapsKt.mapOf(
            new Pair(ViewState.ContactListViewState.INSTANCE, 0),
            new Pair(ViewState.MessageViewState.INSTANCE, 2),
            new Pair(ViewState.ChannelListViewState.INSTANCE, 6),
            new Pair(ViewState.MapViewState.INSTANCE, 3),
            new Pair(ViewState.RecentsListViewState.INSTANCE, 4)
    );
    public static final ViewStateMaps INSTANCE = new ViewStateMaps();
    /**
     * Covers all seven views that appear across the tables.
     */
    public static final Map<ViewState, Integer> pttStateCodes = MapsKt.mapOf(
            new Pair(ViewState.ContactListViewState.INSTANCE, 0),
            new Pair(ViewState.ChannelListViewState.INSTANCE, 6),
            new Pair(ViewState.GroupListViewState.INSTANCE, 7),
            new Pair(ViewState.MessageViewState.INSTANCE, 2),
            new Pair(ViewState.MapViewState.INSTANCE, 3),
            new Pair(ViewState.RecentsListViewState.INSTANCE, 4),
            new Pair(ViewState.GroupMembersViewState.INSTANCE, 8)
    );
}
