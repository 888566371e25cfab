/*
 * Declares one check of whether something is supported for a given Android Context.
 */
package app.base;

import android.content.Context;

public interface Availability {
    boolean isSupported(Context context);
}
