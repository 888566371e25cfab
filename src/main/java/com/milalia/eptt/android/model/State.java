/*
 * Four talker states, each fixed to one drawable id returned by getId; WaitingForFloor reuses the
 * idle call border.
 */
package com.milalia.eptt.android.model;

import androidx.annotation.Keep;

import com.bluebirdcorp.eptt.android.R;

@Keep
public enum State {

    Idle(R.drawable.talker_view),
    Granted(R.drawable.talker_view_grant),
    WaitingForFloor(R.drawable.call_idle_border),
    Emergency(R.drawable.talker_view_emergency);

    private final int id;

    State(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }
}
