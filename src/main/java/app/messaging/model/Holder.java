/*
 * Stateless singleton whose only member is the shared INSTANCE reference.
 */
package app.messaging.model;

public final class Holder {
    public static final Holder INSTANCE = new Holder();
}
