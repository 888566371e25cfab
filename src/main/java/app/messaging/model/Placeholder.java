/*
 * Stateless singleton reached through INSTANCE, with no fields or behavior of its own.
 */
package app.messaging.model;

public final class Placeholder extends Object {
    public static final Placeholder INSTANCE = new Placeholder();
}
