/*
 * Adds nothing to PttActivity, giving the same behaviour under another class name.
 */
package app.ptt.activities.variantA;

import com.milalia.eptt.android.PttActivity;

public final class PttActivityVariantA extends PttActivity
{
}
