/*
 * Five list screens a messaging action can target; @Keep preserves them.
 */
package com.milalia.eptt.android.util.messaging;

import androidx.annotation.Keep;

@Keep
public enum MessagingDestination {
    CONTACT_LIST, GROUP_CHANNEL_LIST, MESSAGE_LIST, MAP_LIST, RECENT_LIST
}
