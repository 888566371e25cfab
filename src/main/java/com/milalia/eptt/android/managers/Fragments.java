/*
 * Five fragment constants with no fields, marked @Keep so code shrinking retains them.
 */
package com.milalia.eptt.android.managers;

import androidx.annotation.Keep;

@Keep
public enum Fragments {
    GROUP_MEMBERS_FRAGMENT,
    CHANNEL_LIST_FRAGMENT,
    RECENT_LIST_FRAGMENT,
    GROUP_MEMBER_LIST,
    CALL_VIEW_FRAGMENT
}
