/*
 * Adds nothing to PttActivity; it behaves exactly as PttActivity under its own name.
 */
package app.ptt.activities.variantB;

import com.milalia.eptt.android.PttActivity;

public final class PttActivityVariantB extends PttActivity
{
}
