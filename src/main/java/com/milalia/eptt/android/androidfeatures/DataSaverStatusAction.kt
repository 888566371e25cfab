/*
 * Tells each listener it is applied to the Data Saver state, read from a shared BooleanRef at call
 * time.
 */
package com.milalia.eptt.android.androidfeatures

import kotlin.jvm.internal.Ref

internal class DataSaverStatusAction(private val enabled: Ref.BooleanRef) : (AndroidFeatureManager.Listener) -> Unit {
    override fun invoke(it: AndroidFeatureManager.Listener) {
        it.onDataSaverChanged(enabled.element)
    }
}
