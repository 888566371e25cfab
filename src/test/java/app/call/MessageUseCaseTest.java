/*
 * Boots ESChatService under Robolectric, swaps in messaging managers for local uid 7, and
 * publishes the service binder in the static ESChatServiceConnection.service before any
 * MessageUseCase call. The test then opens an adhoc conversation with uid 12, sends a text and
 * checks its pending entry. Finally it feeds the server's timestamp answer through the core
 * MessageManager's dispatcher and checks that the entry is re-keyed.
 */
package app.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import app.audio.routing.CoreServiceManager;
import app.audio.routing.MessageManager;
import app.audio.routing.ServiceBinder;
import app.base.CallIdentity;
import app.base.PttMetaData;
import app.callmanager.CallManager;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.ContactList;

import java.util.Arrays;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ESChatServiceTest.SuspensionExtras.class)
public class MessageUseCaseTest {

    /**
     * A message sent in a new conversation waits in the service's store under a temporary mid
     * above Integer.MAX_VALUE until the server's answer to the send names its mid; the list then
     * shows it as the conversation's newest message.
     */
    @Test
    public void aSentMessageWaitsUnderATemporaryMidUntilTheServerNamesIt() {
        AndroidKeyStoreProvider.install();
        // Granted on the application before the service is created, so Bluetooth permission checks
        // made while it starts succeed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_CONNECT");
        // create() runs first, then onStartCommand with flags 0 and start id 1; get() returns the
        // service instance.
        ESChatService service = Robolectric.buildService(ESChatService.class).create().startCommand(0, 1).get();
        // Runs work the service posted to the main thread while starting, before the test reads
        // service.core.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Messaging as an activated account with the messaging feature has it (CoreServiceManager, CallManager).
        CoreServiceManager core = service.core;
        // Same arguments as MessageDatabaseTest's setup: account alice, password secret, first
        // use.
        core.messageManager = new MessageManager(core, null, "alice", "secret", true);
        // Makes uid 7 the local user; the sender check and the adhoc lookup below both depend on
        // it.
        core.messageManager.setUsername(7, "alice", "Alice", "A", "acme");
        CallManager engine = (CallManager) core.core;
        // Built from the engine's own event queue, parser, crypto and transaction processor, so it
        // shares them with the engine.
        engine.msgManager = new app.messaging.MessageManager(engine.eventQueue, engine.parser, engine.crypto, engine.transactionProcessor);
        ESChatServiceConnection.service = (ServiceBinder) service.onBind(null);

        MessageUseCase messages = new MessageUseCase();
        ContactList.Entry bob = new ContactList.Entry();
        bob.id = 12;
        bob.username = "bob";
        long cid = messages.createAdhoc(new ContactList.Entry[] {bob});
        assertTrue(cid >= 0);
        // Only bob was passed, yet the lookup by uids 12 and 7 finds the same conversation, so the
        // local user is counted as a member.
        assertEquals(cid, messages.getIndexOfAdhoc(Arrays.asList(12, 7)));

        CallIdentity text = new CallIdentity();
        text.id = cid;
        text.note = "see you at noon";
        long tempMid = messages.sendMessage(text);
        assertTrue(tempMid > Integer.MAX_VALUE);
        PttMetaData[] page = messages.loadMessages(cid, 0, 10, true);
        assertEquals(1, page.length);
        assertEquals(tempMid, page[0].mid);
        assertEquals(7, page[0].sender.uid);
        assertEquals("see you at noon", page[0].label);

        // The server's answer to the send (transaction 2) carries the message's mid.
        core.messageManager.dispatcher.onMessageTimestamp(2, 5001L, 0);
        // After the answer the temporary mid no longer resolves, and the same message is found
        // under 5001.
        assertNull(messages.getMessageMetaData(tempMid));
        PttMetaData sent = messages.getMessageMetaData(5001L);
        assertEquals(cid, sent.payload.lastSeen);
        assertEquals("see you at noon", sent.label);
        PttMetaData[] conversations = messages.fetchMessageMetaData();
        assertEquals(1, conversations.length);
        assertEquals(5001L, conversations[0].mid);
    }
}
