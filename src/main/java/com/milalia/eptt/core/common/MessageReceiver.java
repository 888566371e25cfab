/*
 * Serializable so a list of receivers can travel as an intent extra, as the missed-call
 * notification sends its caller.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * A message recipient, passed between screens as an intent extra.
 */
public class MessageReceiver implements Serializable {
    public int uid;
    public String name;

    public MessageReceiver(int uid, String name) {
        this.uid = uid;
        this.name = name;
    }
}
