/*
 * Declares an empty class with no fields or methods.
 */
package app.map.context;

public class MapModule {
}
