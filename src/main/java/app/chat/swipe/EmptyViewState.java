/*
 * Empty type with no fields or methods.
 */
package app.chat.swipe;

public final class EmptyViewState {}
