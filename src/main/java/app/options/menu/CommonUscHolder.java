package app.options.menu;

import app.call.ConnectionFacade;
import app.error.text.UserInputFilters;

import com.milalia.eptt.core.common.GroupList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps one facade for its whole lifetime; the field is final.
 */
public final class CommonUscHolder {
    public final ConnectionFacade commonUsc;

    public CommonUscHolder(ConnectionFacade commonUsc) {
        Intrinsics.checkNotNullParameter(commonUsc, "commonUsc");
        this.commonUsc = commonUsc;
    }

    /**
     * Contacts can be added with feature 4 to a personal group (type 0), or to a visible group the
     * signed-in user owns; never while the group has a call it initiated.
     */
    public final boolean canAddContact(GroupList.Entry group) {
        String username = commonUsc.getUsername();
        return commonUsc.isFeatureEnabled(4)
                && ((group.visibilityOption && group.getOwner().equalsIgnoreCase(username)) || group.groupType == 0)
                && !UserInputFilters.isGroupInitiatedCall(group);
    }
}
