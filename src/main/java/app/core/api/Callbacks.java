/*
 * Groups callback types; its nested Callback interface declares no methods.
 */
package app.core.api;

public interface Callbacks {

    interface Callback {
    }

}
