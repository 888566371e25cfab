package app.group.contacts;

import w0.a.a_2;

/**
 * Stateless factory; each get() returns a new GroupMemberActionsImpl, while Holder keeps one
 * shared factory.
 */
public final class GroupMemberActionsFactory implements a_2 {

    @Override
    public Object get() {
        return new GroupMemberActionsImpl();
    }

    public static final class Holder {
        public static final GroupMemberActionsFactory INSTANCE = new GroupMemberActionsFactory();
    }
}
