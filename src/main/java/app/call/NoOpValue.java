package app.call;

/**
 * Empty value type with no fields or behavior.
 */
public final class NoOpValue {
}
