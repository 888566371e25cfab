/*
 * Base type for messaging states. Reset is a shared singleton subtype created through the marker
 * constructor, which ignores its argument.
 */
package app.messaging.model;

public abstract class MessagingState {
    public MessagingState() {}

    public MessagingState(kotlin.jvm.internal.DefaultConstructorMarker marker) {}

    public static final class Reset extends MessagingState {
        public static final MessagingState.Reset INSTANCE = new MessagingState.Reset();

        public Reset() {
            super(null);
        }
    }
}
