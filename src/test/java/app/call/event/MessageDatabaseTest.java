/*
 * Each test builds a MessageManager for local uid 7 and then works on its cache database directly.
 * Imports pass through the pending queue and import thread, and reads rebuild one page of a
 * conversation with its content. The first test follows a one-to-one message through content
 * arrival, delivery reports and reopening with the same or a new password. The second covers group
 * context keys, duplicate and expired imports, and which messages count as new.
 */
package app.call.event;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.MessageManager;
import app.base.PttMetaData;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Incoming messages go into the encrypted message database the way CoreServiceManager,
 * MessageManager and MessageObserver use it, and are read back as the message views read them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDatabaseTest {
    /**
     * This is the local user's uid; one-to-one contexts list it among their channels, while group
     * contexts leave it out.
     */
    private static final int ME = 7;
    private final MessageParticipant me = participant(ME, "alice");
    private final MessageParticipant bob = participant(12, "bob");
    private MessageManager manager;
    private MessageDatabase db;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // As CoreServiceManager builds it with useEncryptedDb: account name, password, first use.
        manager = new MessageManager(new CoreServiceManager(context, null), null, "alice", "secret", true);
        manager.setUsername(ME, "alice", "Alice", "A", "acme");
        // The test reads and writes the very database the manager uses, so manager counts and
        // direct queries see the same rows.
        db = manager.cache;
    }

    @Test
    public void anIncomingMessageIsStoredAndReadBack() throws Exception {
        MessageMetaData incoming = metadata(1001, 0, bob, me);
        importMetadata(incoming);
        // Status is left unset here, and such a message counts as new; the group test shows that
        // status 1 does not.
        assertEquals("counted as new", 1, manager.getNewMessageCount());

        long cid = manager.getContextId(new int[] {12, ME});
        assertTrue(cid >= 0);
        assertEquals(Collections.singletonList(1001L), db.getMessageIdsForContext(cid));
        MessageDatabase.ContextInfo info = db.getContextInfo(cid);
        assertEquals(-1, info.stateCode);
        // Looked up as {12, 7}, yet the channels come back as {7, 12}.
        assertArrayEquals(new int[] {ME, 12}, info.channels);

        Message content = new Message();
        content.mid = 1001;
        content.text = "see you at noon";
        // Content arrives separately and is matched to the stored metadata by mid 1001; the label
        // below comes from it, the summary from the metadata.
        manager.dispatcher.onMessage(content);

        PttMetaData[] read = readContext(cid);
        assertEquals(1, read.length);
        assertEquals(1001, read[0].mid);
        assertEquals(12, read[0].sender.uid);
        assertEquals("bob", read[0].sender.username);
        assertEquals(incoming.timestamp, read[0].timestamp);
        assertEquals("hello", read[0].summary);
        assertEquals("see you at noon", read[0].label);
        // Two receivers come back although the import listed only one.
        assertEquals(2, read[0].receivers.length);

        // A delivery report changes the stored counts; an unknown mid changes nothing.
        MessageStatusMetaData status = status(1001, 3, 2, 1);
        ArrayList<MessageDatabase.MessageStatusUpdate> updates = db.updateMessageStatus(
                new MessageStatusMetaData[] {status, status(999, 1, 1, 0)});
        // Mid 999 was never stored, so only the report for 1001 produces an update.
        assertEquals(1, updates.size());
        assertEquals(cid, updates.get(0).contextId);
        assertEquals(1001, updates.get(0).mid);
        read = readContext(cid);
        assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(read[0].total, read[0].received, read[0].opened));
        // When no mid matches, the result is null rather than an empty list.
        assertNull(db.updateMessageStatus(new MessageStatusMetaData[] {status(999, 1, 1, 1)}));

        // Reopening with the same password keeps the messages; a new password starts empty.
        Context context = RuntimeEnvironment.getApplication();
        // Reopened with the first-use flag false and the same password, the conversation still has
        // its message.
        assertEquals(1, new MessageDatabase(context, "alice", "secret", false).getMessageCount(cid));
        assertEquals(0, new MessageDatabase(context, "alice", "fresh", true).getMessageCount(cid));
    }

    @Test
    public void groupMessagesShareAGroupContextAndDuplicatesOrExpiredOnesAreSkipped() throws Exception {
        MessageParticipant carol = participant(13, "carol");
        MessageMetaData first = metadata(2001, 40, bob, me, bob, carol);    // receivers: the group
        first.group = "Dispatch";
        MessageMetaData second = metadata(2002, 40, carol, me, bob, carol);
        second.status = 1;
        MessageMetaData expired = metadata(2003, 40, bob, me, bob, carol);
        expired.timestamp = new Date(System.currentTimeMillis() - 3 * 3_600_000L);
        db.retentionHours = 2;
        // first is imported twice, and expired is three hours old against a two-hour retention, so
        // only 2001 and 2002 are stored.
        importMetadata(first, second, first, expired);

        long cid = db.getContextIdFor("G:40,12,13,");   // the local user is left out of a group key
        assertEquals(Arrays.asList(2001L, 2002L), db.getMessageIdsForContext(cid));
        MessageDatabase.ContextInfo info = db.getContextInfo(cid);
        // For a group context stateCode holds the gid, 40, where the one-to-one context held -1.
        assertEquals(40, info.stateCode);
        assertEquals("Dispatch", info.groupName);
        assertArrayEquals(new int[] {12, 13}, info.channels);
        PttMetaData[] read = readContext(cid);
        assertEquals(40, read[0].gid);
        assertEquals("Dispatch", read[0].group);
        assertEquals("only unread (status 0) messages count as new", 1, manager.getNewMessageCount());
    }

    /** The program's import: queue, then the import thread stores them in passes. */
    private void importMetadata(MessageMetaData... metadata) throws InterruptedException {
        db.addMetaDataToDatabase(metadata);
        Thread importer = db.importThread;
        // There may be no thread to wait for; the assertion below still requires the queue to be
        // drained.
        if (importer != null) {
            // Waits at most ten seconds; if the thread is still working, the empty-queue check
            // fails instead of hanging the test.
            importer.join(10_000);
        }
        assertTrue(db.pendingMetadata.isEmpty());
    }

    /** As MessageManager.getMessagesByContext reads a page of a conversation. */
    private PttMetaData[] readContext(long cid) {
        // Selects this context's rows ordered by timestamp ascending with LIMIT 0, 20, meaning
        // offset 0 and at most 20 rows.
        PttMetaData[] md = db.readMessageMetaData(db.db.query("metadata", null, "cid=?",
                new String[] {Long.toString(cid)}, null, null, "timestamp ASC", " 0, 20"));
        // Fills in the content stored by onMessage, which the label assertions need.
        db.loadContentIntoMessages(md);
        return md;
    }

    private static MessageMetaData metadata(long mid, int gid, MessageParticipant sender, MessageParticipant... receivers) {
        MessageMetaData m = new MessageMetaData();
        m.mid = mid;
        m.gid = gid;
        m.sender = sender;
        m.receivers = receivers;
        // The timestamp is one minute ago plus mid milliseconds, so 2001 and 2002 are 1 ms apart
        // and timestamp ASC lists 2001 first. Both also fall inside the two-hour retention.
        m.timestamp = new Date(System.currentTimeMillis() - 60_000L + mid);
        m.type = 1;
        m.summary = "hello";
        m.total = 3;
        return m;
    }

    private static MessageStatusMetaData status(long mid, int total, int received, int opened) {
        MessageStatusMetaData s = new MessageStatusMetaData();
        s.mid = mid;
        s.total = total;
        s.received = received;
        s.opened = opened;
        return s;
    }

    private static MessageParticipant participant(int uid, String username) {
        MessageParticipant p = new MessageParticipant();
        p.uid = uid;
        p.username = username;
        return p;
    }
}
