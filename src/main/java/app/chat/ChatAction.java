/*
 * Defines a closed set of chat commands as subclasses of one abstract base. ChatEnabled carries an
 * on/off flag and ChatIndex carries an index, while ChatClear, ChatRefresh and ChatLoadMore carry
 * nothing and are each reached through a shared INSTANCE. No subclass overrides equals, so a
 * receiver tells commands apart with instanceof and compares the singletons by identity. Two
 * ChatIndex objects holding the same index are not equal.
 */
package app.chat;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ChatAction {
    public ChatAction() {
    }

    /**
     * Every subclass calls this with null. The marker argument is ignored and construction falls
     * through to the no-arg constructor.
     */
    public ChatAction(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }


    public static final class ChatEnabled extends ChatAction {
        public final boolean enabled;

        public ChatEnabled(boolean enabled) {
            super(null);
            this.enabled = enabled;
        }

        public final boolean getEnabled() {
            return this.enabled;
        }

    }

    public static final class ChatIndex extends ChatAction {
        public final int index;

        public ChatIndex(int index) {
            super(null);
            this.index = index;
        }

        public final int getIndex() {
            return this.index;
        }

    }

    public static final class ChatClear extends ChatAction {
        @NotNull
        public static final ChatClear INSTANCE;

        public ChatClear() {
            super(null);
        }

        static {
            // The object is created eagerly when the class loads, so INSTANCE is non-null from
            // first use. The public constructor can still produce other objects, and those are not
            // identical to INSTANCE.
            ChatClear chatClear = new ChatClear();
            INSTANCE = chatClear;
        }

        @NotNull
        public static ChatClear getINSTANCE() {
            return ChatClear.INSTANCE;
        }
    }


    public static final class ChatRefresh extends ChatAction {
        @NotNull
        public static final ChatRefresh INSTANCE;

        public ChatRefresh() {
            super(null);
        }

        static {
            ChatRefresh chatClear = new ChatRefresh();
            INSTANCE = chatClear;
        }

        @NotNull
        public static ChatRefresh getINSTANCE() {
            return ChatRefresh.INSTANCE;
        }
    }


    public static final class ChatLoadMore extends ChatAction {
        @NotNull
        public static final ChatLoadMore INSTANCE;

        public ChatLoadMore() {
            super(null);
        }

        static {
            ChatLoadMore chatClear = new ChatLoadMore();
            INSTANCE = chatClear;
        }

        @NotNull
        public static ChatLoadMore getINSTANCE() {
            return INSTANCE;
        }
    }


}
