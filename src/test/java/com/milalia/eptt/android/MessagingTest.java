/*
 * Exchanges text messages between the screens and the second device. It checks the unread marker,
 * the notification, the read state in the sender's store, the refusal of an empty send and the
 * reply. The first message is queued straight on the second device's message manager as a
 * SendMessageTask, without using its screens. bobsColumn reads results back from that device's
 * message store by matching the summary text.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import app.core.CoreEngine;
import app.messaging.SendMessageTask;
import com.milalia.eptt.android.service.ESChatServiceTest;
import com.milalia.eptt.core.common.OutgoingMessage;

import java.util.Collections;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Text messages between alice on the screens and bob on a second device. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class MessagingTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * Bob's message is notified as text and shows in alice's conversation list as unread; opening it shows it and marks it
     * read on both sides. Her empty send is refused with a notice; her reply reaches bob.
     */
    @Test
    public void aMessageIsListedUnreadOpenedAsReadAndAnswered() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            OutgoingMessage hello = new OutgoingMessage("<p dir=\"ltr\">hello alice</p>", null);   // as the compose screen writes it
            // The message is addressed by uid only, to the on-screen account 1001.
            hello.toUids = new int[] {1001};
            app.messaging.MessageManager bobsMessages = ((CoreEngine) bob.bob.core.core).msgManager;
            bobsMessages.taskRunner.enqueue(new SendMessageTask(bobsMessages, hello));

            host.menu("Messages");
            assertTrue("listed", host.waitUntil(() -> host.texts("txtReceiveSummary").equals(Collections.singletonList("hello alice")), 15000));
            assertTrue("unread", host.shown("newMessageIndicatorRx"));
            // The notification must carry exactly this count, sender and text.
            assertTrue("notified", host.notifications().contains("1 new messages | bob hello alice"));

            host.tap("hello alice");
            assertTrue("opened", host.waitUntil(() -> host.texts("txtMessageContent").contains("hello alice"), 10000));
            // The read state is checked in the sender's store, whose opened column must read "2"
            // after the message is opened here.
            assertTrue("read at bob's", host.waitUntil(() -> "2".equals(bobsColumn(bob, "opened", "hello alice")), 15000));

            host.tap("imvSend");
            // Sending with neither text nor an image must show exactly this snackbar.
            assertEquals(Collections.singletonList("Type a message or attach an image to send."), host.texts("snackbar_text"));

            host.type("edtMessageCompose", "hi bob");
            host.tap("imvSend");
            // The reply is found by its summary text, and its sender id must be 1001.
            assertTrue("bob has alice's answer", host.waitUntil(() -> "1001".equals(bobsColumn(bob, "msgfromid", "hi bob")), 15000));
        }
    }

    /** A column of the message in bob's store whose summary holds this text, or null. */
    private static String bobsColumn(SecondDevice bob, String column, String text) {
        // The % on both sides lets LIKE match the text anywhere in the summary. The text is passed
        // as a bound argument, so quotes in it cannot break the query.
        try (Cursor c = bob.bob.core.messageManager.cache.db.query("metadata", new String[] {column}, "summary LIKE ?",
                new String[] {"%" + text + "%"}, null, null, null, null)) {
            // Returns the first matching row's column as text, or null when no row matches. Null
            // keeps the callers' equals checks false until the message arrives.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }
}
