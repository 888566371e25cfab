/*
 * Provider that returns a new GroupMemberActionsImpl on each get(); Holder keeps one shared
 * factory instance, created when Holder is first used.
 */
package app.group.contacts;

import javax.inject.Provider;

public final class GroupMemberActionsFactory implements Provider {

    @Override
    public Object get() {
        return new GroupMemberActionsImpl();
    }

    public static final class Holder {
        public static final GroupMemberActionsFactory INSTANCE = new GroupMemberActionsFactory();
    }
}
