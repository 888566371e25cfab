/*
 * Passes the value of the enabled box to a listener's onDataSaverChanged, reading it at call time;
 * of the constructor arguments, only enabled is kept.
 */
package com.milalia.eptt.android.androidfeatures

import kotlin.jvm.internal.Ref

internal class DataSaverStatusInlinedAction(
    manager: AndroidFeatureManager,
    enabled: Ref.BooleanRef,
    restricted: Ref.BooleanRef
) : (AndroidFeatureManager.Listener) -> Unit {
    private val enabled: Ref.BooleanRef

    override fun invoke(it: AndroidFeatureManager.Listener) {
        it.onDataSaverChanged(enabled.element)
    }

    init {
        this.enabled = enabled
    }
}
