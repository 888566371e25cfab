/*
 * Empty type accepted as the second SpccManager constructor argument.
 */
package spcc.client;

public interface SpccMarker {
}
