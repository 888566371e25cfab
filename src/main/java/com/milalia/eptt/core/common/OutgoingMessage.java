/*
 * Holds the addressing and content of a message to send: a group id or an array of user ids,
 * optional text and image, and a template id, each defaulting to 0 or null.
 */
package com.milalia.eptt.core.common;

public class OutgoingMessage {
    public int      toGid       = 0;
    public int[]    toUids      = null;
    public String   text        = null;
    public String   image       = null;
    public int      templateId  = 0;

    public OutgoingMessage() {
    }

    public OutgoingMessage(String text, String image) {
        this.text = text;
        this.image = image;
    }

    public OutgoingMessage(String text, String image, int templateId) {
        this.text = text;
        this.image = image;
        this.templateId = templateId;
    }

    public OutgoingMessage(int toGid, String text, String image) {
        this.toGid = toGid;
        this.text = text;
        this.image = image;
    }

    public OutgoingMessage(int[] toUids, String text, String image) {
        this.toUids = toUids;
        this.text = text;
        this.image = image;
    }

    /**
     * Fills in only the addressing: the gid and each receiver's uid in order, so receivers with
     * uids 7 and 9 give toUids {7, 9}. Text and image stay null, and null metadata or an empty
     * receiver list leaves the defaults.
     */
    public OutgoingMessage(MessageMetaData metaData) {
        if (metaData == null) {
            return;
        }
        this.toGid = metaData.gid;
        if (metaData.receivers != null && metaData.receivers.length > 0) {
            this.toUids = new int[metaData.receivers.length];
            int i = 0;
            for (MessageParticipant receiver : metaData.receivers) {
                this.toUids[i] = receiver.uid;
                i++;
            }
        }
    }
}
