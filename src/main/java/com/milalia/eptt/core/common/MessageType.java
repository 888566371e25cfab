/*
 * Maps message kinds between integer codes and names, and holds the MIME type strings for text and
 * image content.
 */
package com.milalia.eptt.core.common;

import app.ptt.util.LogUtil;

public class MessageType {
    public static final int TEXT = 1;
    public static final int IMAGE = 2;
    public static final String MIME_TYPE_TEXT = "text/plain";
    public static final String MIME_TYPE_IMAGE = "image/jpeg";

    /**
     * Matches the exact uppercase names only and returns -1 for anything else; a null argument
     * throws.
     */
    public static int parseString(String s) {
       if (s.equals("TEXT")) {
           return TEXT;
       } else if (s.equals("IMAGE")) {
           return IMAGE;
       }
       return -1;
    }

    /**
     * Tests bits rather than equality: 3 sets both the TEXT and IMAGE bits, so both names are
     * joined through LogUtil.concat, while 0 returns the empty string.
     */
    public static String toString(int messageType) {
        String s = "";
        if ((messageType & TEXT) == TEXT) {
            s = "TEXT";
        }
        if ((messageType & IMAGE) == IMAGE) {
            s = LogUtil.concat(s, "IMAGE");
        }
        return s;
    }
}
