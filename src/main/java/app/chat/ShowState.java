/*
 * Closed set of display commands, each a subclass of one abstract base. SetRefreshing, ScrollTo,
 * ShowProgress and ShowError each carry a single value, ShowComposeState carries an empty-message
 * flag, and ShowFinish, ShowReset and ShowIdle are singletons. Only ShowComposeState defines value
 * equality. The other value-carrying classes keep identity equals, so two ScrollTo(5) objects are
 * not equal and a consumer must read the field rather than compare instances.
 */
package app.chat;

import app.ptt.util.LogUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ShowState {
    public ShowState() {
    }

    /**
     * Subclasses pass null here. The marker is ignored and the no-arg constructor runs.
     */
    public ShowState(DefaultConstructorMarker defaultConstructorMarker) {
        this();
    }

    public static final class SetRefreshing extends ShowState {
        public final boolean refreshing;

        public SetRefreshing(boolean refreshing) {
            super(null);
            this.refreshing = refreshing;
        }

        public final boolean getRefreshing() {
            return refreshing;
        }

    }

    public static final class ScrollTo extends ShowState {
        public final int position;

        /**
         * The position is stored as given, with no range check against any list.
         */
        public ScrollTo(int position) {
            super(null);
            this.position = position;
        }

        public final int getPosition() {
            return position;
        }

    }

    public static final class ShowProgress extends ShowState {
        public final boolean showing;

        public ShowProgress(boolean showing) {
            super(null);
            this.showing = showing;
        }

        public final boolean getShowing() {
            return showing;
        }

    }

    public static final class ShowError extends ShowState {
        public final boolean failed;

        public ShowError(boolean failed) {
            super(null);
            this.failed = failed;
        }

        public final boolean getFailed() {
            return failed;
        }

    }

    public static final class ShowFinish extends ShowState {
        public static final ShowFinish INSTANCE;

        public ShowFinish() {
            super(null);
        }

        static {
            // Created once when the class loads. Since equals is not overridden here or in
            // ShowReset and ShowIdle, each INSTANCE equals only itself.
            ShowFinish delta = new ShowFinish();
            INSTANCE = delta;
        }
        public static final ShowFinish getINSTANCE() {
            return INSTANCE;
        }
    }

    public static final class ShowReset extends ShowState {
        public static final ShowReset INSTANCE;

        public ShowReset() {
            super(null);
        }

        static {
            ShowReset delta = new ShowReset();
            INSTANCE = delta;
        }

        public static final ShowReset getINSTANCE() {
            return INSTANCE;
        }
    }

    public static final class ShowIdle extends ShowState {

        public static final ShowIdle INSTANCE;

        public ShowIdle() {
            super(null);
        }
        static {
            ShowIdle delta = new ShowIdle();
            INSTANCE = delta;
        }
        public static final ShowIdle getINSTANCE() {
            return INSTANCE;
        }
    }

    public static final class ShowComposeState extends ShowState {
        public final boolean showEmptyMessage;

        public ShowComposeState(boolean showEmptyMessage) {
            super(null);
            this.showEmptyMessage = showEmptyMessage;
        }

        /**
         * The no-arg form is equivalent to passing false.
         */
        public ShowComposeState() {
            this(false);
        }

        public final boolean getShowEmptyMessage() {
            return this.showEmptyMessage;
        }

        @Override
        public boolean equals(Object object) {
            if (this != object) {
                if (object instanceof ShowComposeState) {
                    object = (ShowComposeState)object;
                    // Equality depends only on the flag, so any two instances with the same flag
                    // are interchangeable.
                    if (this.showEmptyMessage == ((ShowComposeState)object).showEmptyMessage) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Returns 1 for true and 0 for false, so the two possible values hash differently.
            boolean empty = this.showEmptyMessage;
            int result = empty ? 1 : 0;
            if (empty) {
                result = 1;
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder stringBuilder = LogUtil.startBuilder("ShowComposeState(showEmptyMessage=");
            stringBuilder.append(this.showEmptyMessage);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }
    }
}
