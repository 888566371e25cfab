/*
 * Mutable value holding the enabled or disabled state of four map context buttons. applyContext
 * rewrites them in place so exactly one is enabled, and equals, hashCode and toString cover all
 * four.
 */
package app.map.model;

import com.milalia.eptt.android.googlemap.domain.MapContextEnum;
import com.milalia.eptt.android.googlemap.viewmodel.ButtonStateEnum;

import kotlin.jvm.internal.Intrinsics;

public final class ContextsStateEvent {
    public ButtonStateEnum allContacts;
    public ButtonStateEnum currentSelectedTxCall;

    public ButtonStateEnum contacts;
    public ButtonStateEnum group;

    public ContextsStateEvent(ButtonStateEnum allContacts, ButtonStateEnum currentSelectedTxCall, ButtonStateEnum contacts, ButtonStateEnum group) {
        // All four states must be non-null.
        Intrinsics.checkNotNullParameter(allContacts, "allContacts");
        Intrinsics.checkNotNullParameter(currentSelectedTxCall, "currentSelectedTxCall");
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        Intrinsics.checkNotNullParameter(group, "group");
        this.allContacts = allContacts;
        this.currentSelectedTxCall = currentSelectedTxCall;
        this.contacts = contacts;
        this.group = group;
    }

    // enables only the button of the given context; all contacts when none matches
    public final ContextsStateEvent applyContext(MapContextEnum mapContext) {
        // Resets all four to DISABLED first so a previous context never stays enabled. The
        // instance itself is changed and returned, so any hash taken before the call no longer
        // matches.
        this.allContacts = ButtonStateEnum.DISABLED;
        this.currentSelectedTxCall = ButtonStateEnum.DISABLED;
        this.contacts = ButtonStateEnum.DISABLED;
        this.group = ButtonStateEnum.DISABLED;
        if(mapContext != null) {
            // Maps by declaration position in MapContextEnum, so reordering that enum changes
            // which button is enabled. For example, ordinal 2 enables group and leaves the other
            // three disabled. Ordinal 0, any ordinal above 3, or a null context falls through to
            // all contacts.
            switch (mapContext.ordinal()) {
                case 1:
                    this.contacts = ButtonStateEnum.ENABLED;
                    return this;

                case 2:
                    this.group = ButtonStateEnum.ENABLED;
                    return this;

                case 3:
                    this.currentSelectedTxCall = ButtonStateEnum.ENABLED;
                    return this;
            }
        }

        this.allContacts = ButtonStateEnum.ENABLED;

        return this;
    }

    @Override
    public boolean equals(Object other) {
        return this == other ||
                (other instanceof ContextsStateEvent &&
                        Intrinsics.areEqual(this.allContacts, ((ContextsStateEvent)other).allContacts) &&
                        Intrinsics.areEqual(this.currentSelectedTxCall, ((ContextsStateEvent)other).currentSelectedTxCall) &&
                        Intrinsics.areEqual(this.contacts, ((ContextsStateEvent)other).contacts) &&
                        Intrinsics.areEqual(this.group, ((ContextsStateEvent)other).group));
    }

    @Override
    public int hashCode() {
        // 31-multiplier hash over the four states in field order, matching the fields that equals
        // compares.
        int hash = allContacts != null ? allContacts.hashCode() : 0;

        hash = hash * 31;
        hash += (currentSelectedTxCall != null ? currentSelectedTxCall.hashCode() : 0);
        hash = hash * 31;
        hash += (contacts != null ? contacts.hashCode() : 0);
        hash = hash * 31;
        hash += (group != null ? group.hashCode() : 0);

        return hash;
    }

    @Override
    public String toString() {
        return "ContextsStateEvent(allContacts=" + allContacts + ", currentSelectedTxCall=" + currentSelectedTxCall + ", contacts=" + contacts + ", group=" + group + ")";
    }
}
