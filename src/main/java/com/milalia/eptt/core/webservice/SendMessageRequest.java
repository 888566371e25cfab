package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.jcommon.VoicePrivacyManager;

import java.util.Date;

public final class SendMessageRequest extends WebserviceRequest.Request {
    public String request = "sendMessage";
    public int templateId;
    public int toGroup;
    public int[] toContacts;
    public MessageContent[] content;
    public String transactionId;
    /**
     * The transaction id is built from the current time in seconds as hex, left-padded to 16
     * chars, followed by the text and then the image, hashed with SHA-384 and hex-encoded. The cast requires
     * a VoicePrivacyManager instance.
     */
    public SendMessageRequest(VoicePrivacyManager voicePrivacyManager, OutgoingMessage outMessage)
    {
        Date date = new Date();
        StringBuilder sb = new StringBuilder(Long.toHexString(date.getTime() / 1000));
        // Pad to 16 chars with leading '0's
        while (sb.length() < 16) {
            // For example, 0x5F5E100 seconds becomes "0000000005f5e100".
            sb.insert(0, "0");
        }

        templateId = outMessage.templateId;
        toGroup = outMessage.toGid;

        // When toUids is null, toContacts stays null rather than an empty array.
        if (outMessage.toUids != null) {
            toContacts = new int[outMessage.toUids.length];
            System.arraycopy(outMessage.toUids, 0, toContacts, 0, outMessage.toUids.length);
        }

        boolean hasText = (outMessage.text != null);
        boolean hasImage = (outMessage.image != null);

        int contentIdx = 0;
        // The array holds zero, one or two entries; it is empty when the message has neither text
        // nor image.
        content = new MessageContent[(hasText ? 1 : 0) + (hasImage ? 1 : 0)];

        // text comes before image
        if (hasText) {
            content[contentIdx] = new MessageContent(contentIdx,
                    "text/plain",
                    outMessage.text);
            sb.append(outMessage.text);
            contentIdx++;
        }

        if (hasImage) {
            content[contentIdx] = new MessageContent(contentIdx,
                    "image/jpeg",
                    outMessage.image);
            // The image is appended through its string form, so the id depends on how that type
            // prints.
            sb.append(outMessage.image);
        }

        byte[] padded = Helpers.stringToByteArray(sb.toString());
        transactionId = Helpers.toHexString(((VoicePrivacyManager) voicePrivacyManager).sha384Digest(padded));
    }
}
