/*
 * A plain holder; the id, type and data are stored exactly as passed, with no check that the type
 * is one of the two kinds.
 */
package com.milalia.eptt.core.common;

/**
 * One part of a message body: text/plain text or an image/jpeg image, as a string.
 */
public class MessageContent {
    public int id;
    public String type;
    public String data;

    public MessageContent(int id, String type, String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }
}
