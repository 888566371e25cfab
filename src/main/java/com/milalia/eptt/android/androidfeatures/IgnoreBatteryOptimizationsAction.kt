/*
 * Tells each listener it is applied whether battery optimizations are ignored, read from the off
 * box when invoked.
 */
package com.milalia.eptt.android.androidfeatures

import kotlin.jvm.internal.Ref

internal class IgnoreBatteryOptimizationsAction(private val off: Ref.BooleanRef) : (AndroidFeatureManager.Listener) -> Unit {
    override fun invoke(it: AndroidFeatureManager.Listener) {
        it.onIgnoreBatteryOptimizationsChanged(off.element)
    }
}
