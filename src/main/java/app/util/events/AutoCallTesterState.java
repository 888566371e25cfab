/*
 * Holds the mutable settings and progress of an automatic call test. These include the target
 * group, mode, priority, attempt counters, timeout and interval in seconds, and session ID. They
 * also include the recording, verified, completed and active flags and an email condition. Every
 * field except modeType can be reassigned after construction.
 */
package app.util.events;

import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.util.datastructures.ModeType;
import com.milalia.eptt.core.common.GroupList;

import kotlin.jvm.internal.Intrinsics;

public final class AutoCallTesterState {
    public boolean active;
    public final ModeType modeType;
    public int attempts;
    public int maxAttempts;
    public int timeoutSec;
    public int intervalSec;
    public int priority;
    public int sessionId;
    public boolean recording;
    public boolean verified;
    public GroupList.Entry group;
    public ESChatCallManager.AutoCallTesterEmailCondition emailCondition;
    public boolean completed;

    /**
     * The argument order differs from the field order, so positional callers must take care: group
     * is second and active is the last argument.
     */
    public AutoCallTesterState(boolean enabled,
    GroupList.Entry group,
    ModeType modeType,
    boolean recording,
    int priority,
    int attempts,
    int maxAttempts,
    int timeoutSec,
    int intervalSec,
    int sessionId,
    boolean verified,
    boolean completed,
    ESChatCallManager.AutoCallTesterEmailCondition emailCondition,
    boolean active) {
        // modeType and emailCondition must be non-null, otherwise a NullPointerException is thrown
        // before any field is assigned.
        Intrinsics.checkNotNullParameter(modeType, "modeType");
        Intrinsics.checkNotNullParameter(emailCondition, "emailCondition");
        // The group argument is stored as given; it may be null and set afterwards.
        this.group = group;
        this.modeType = modeType;
        this.active = active;
        this.attempts = attempts;
        this.maxAttempts = maxAttempts;
        this.timeoutSec = timeoutSec;
        this.intervalSec = intervalSec;
        this.priority = priority;
        this.sessionId = sessionId;
        this.recording = recording;
        this.verified = verified;
        this.completed = completed;
        this.emailCondition = emailCondition;
    }

    /**
     * Applies the constructor's non-null rule to later updates. The field itself stays public, so
     * assigning it directly skips this check.
     */
    public final void setEmailCondition(ESChatCallManager.AutoCallTesterEmailCondition emailCondition) {
        Intrinsics.checkNotNullParameter(emailCondition, "<set-?>");
        this.emailCondition = emailCondition;
    }
}
