/*
 * Tells each listener it is applied to the location state, read from a shared BooleanRef when
 * invoked.
 */
package com.milalia.eptt.android.androidfeatures

import kotlin.jvm.internal.Ref

internal class GpsStateAction(private val enabled: Ref.BooleanRef) : (AndroidFeatureManager.Listener) -> Unit {
    override fun invoke(it: AndroidFeatureManager.Listener) {
        it.onGpsStateChanged(enabled.element)
    }
}
