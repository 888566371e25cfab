/*
 * An empty final class with no members.
 */
package app.call;

public final class NoOpHolder {
}
