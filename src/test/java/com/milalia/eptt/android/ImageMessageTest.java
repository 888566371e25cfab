/*
 * Sends an image message through the whole compose flow and checks it on both sides. attachment()
 * reads the compose fragment's first attached image, so the test can tell when cropping has
 * replaced the picked picture. bobsImageMessages() counts matching rows in the second device's
 * message store. After sending, the test backs out of the compose screen, reopens the conversation
 * from the message list and opens the sent image in the viewer.
 */
package com.milalia.eptt.android;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.milalia.eptt.android.fragment.MessageComposeFragment;
import com.milalia.eptt.android.service.ESChatServiceTest;

import launcher.Host;
import launcher.Launcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** An image message from alice on the screens to bob on a second device. */
@RunWith(Launcher.Device.class)
@Config(shadows = ESChatServiceTest.SuspensionExtras.class)
public class ImageMessageTest {

    /**
     * Runs after each test, even a failing one, and stops the server through StartTest.
     */
    @After
    public void stopServer() throws Exception {
        new StartTest().stopServer();
    }

    /**
     * After the app was paused and resumed, a picture picked from the gallery is attached, cropped in the crop screen (the attachment is
     * then the cropped picture), and sent; it reaches bob as an image message, and alice's sent image,
     * in the conversation opened from her list, opens in the image viewer.
     */
    @Test
    public void aPickedImageIsCroppedSentAndOpensInTheViewer() throws Exception {
        Host host = StartTest.registered();
        try (SecondDevice bob = new SecondDevice(host)) {
            host.away();                                          // paused and resumed first (a permission request comes)
            host.menu("Contacts");
            host.longPress("bob");
            host.tap("Messages");
            host.tap("ivAttach");
            host.tap("ivIcon[2]");                                // the gallery; the device's picks its one picture
            host.tap("attachImageToSend");                        // opens the crop screen
            host.waitFor(1500);                                   // the picture loads into the crop view
            host.menu("Crop");
            // The attachment's last path segment starting with "cropped" shows that the crop
            // screen's output replaced the gallery picture.
            assertTrue("cropped", host.waitUntil(() -> attachment(host).startsWith("cropped"), 5000));

            host.tap("imvSend");
            // Up to fifteen seconds are allowed, and the second device's store must then hold
            // exactly one image message from this account.
            assertTrue("bob has the image", host.waitUntil(() -> bobsImageMessages(bob) == 1, 15000));
            // Backs at most five times and stops as soon as the compose field is no longer shown,
            // so the loop always ends.
            for (int i = 0; i < 5 && host.shown("edtMessageCompose"); i++) {
                host.back();                                      // (the first backs close the system's dialogs)
            }
            host.menu("Messages");                                // the conversation again, from the list
            host.tap("Image");
            assertTrue("alice's sent image", host.waitUntil(() -> host.shown("imageOnlyMessSent"), 5000));
            host.tap("imageOnlyMessSent");
            assertTrue("viewer", host.waitUntil(() -> host.texts("txtToolBarTitle").contains("Image"), 5000));
            host.find("imvImmersiveMode");                       // the image, shown full screen
        }
    }

    /**
     * Takes the compose fragment from the current activity's fragment container and casts it, so
     * it must only be called while the compose screen is shown. It returns the last path segment
     * of the first attached image, or an empty string when there is none, so the caller's
     * startsWith never sees null.
     */
    private static String attachment(Host host) {
        MessageComposeFragment compose = (MessageComposeFragment) host.current().getSupportFragmentManager().findFragmentById(com.bluebirdcorp.eptt.android.R.id.fragmentContainer);
        return compose.getImagesAdapter().getImages().isEmpty() ? "" : compose.getImagesAdapter().getImages().get(0).getLastPathSegment();
    }

    /** How many messages from alice with an image bob's store holds. */
    private static int bobsImageMessages(SecondDevice bob) {
        // msgfromid=1001 keeps messages from the on-screen account, and type&2=2 keeps only rows
        // whose type has the 2 bit set. Try-with-resources closes the cursor.
        try (Cursor c = bob.bob.core.messageManager.cache.db.query("metadata", new String[] {"type"}, "msgfromid=1001 AND type&2=2",
                null, null, null, null, null)) {
            return c.getCount();
        }
    }
}
