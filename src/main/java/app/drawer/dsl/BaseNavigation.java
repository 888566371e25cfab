/*
 * Declares an empty public class with no fields or methods.
 */
package app.drawer.dsl;

public class BaseNavigation {
}
