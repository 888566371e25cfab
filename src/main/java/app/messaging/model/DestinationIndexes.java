/*
 * Singleton holding a fixed map from five MessagingDestination values to positions 0 through 4.
 * The map is built once, when the class is first initialized.
 */
package app.messaging.model;

import com.milalia.eptt.android.util.messaging.MessagingDestination;

import java.util.Map;

import kotlin.Pair;

/**
 * Index of each messaging destination
 */
public final class DestinationIndexes extends Object {
    public static final DestinationIndexes INSTANCE;
    /**
     * Read-only Kotlin map built by mapOf, which keeps insertion order: CONTACT_LIST 0,
     * GROUP_CHANNEL_LIST 1, MESSAGE_LIST 2, MAP_LIST 3, RECENT_LIST 4. Looking up a destination
     * that is not listed returns null.
     */
    public static final Map<MessagingDestination, Integer> destinationIndexes;

    static {
        DestinationIndexes instance = new DestinationIndexes();
        INSTANCE = instance;
        Pair<MessagingDestination, Integer> contactList = new Pair<>(MessagingDestination.CONTACT_LIST, 0);
        Pair<MessagingDestination, Integer> groupChannelList = new Pair<>(MessagingDestination.GROUP_CHANNEL_LIST, 1);
        Pair<MessagingDestination, Integer> messageList = new Pair<>(MessagingDestination.MESSAGE_LIST, 2);
        Pair<MessagingDestination, Integer> mapList = new Pair<>(MessagingDestination.MAP_LIST, 3);
        Pair<MessagingDestination, Integer> recentList = new Pair<>(MessagingDestination.RECENT_LIST, 4);
        destinationIndexes = kotlin.collections.MapsKt.mapOf(new Pair[]{contactList, groupChannelList, messageList, mapList, recentList});
    }
}
