package com.milalia.eptt.android.fragment

import app.map.context.MapPin

import com.milalia.eptt.jcommon.Debugger

import kotlin.jvm.internal.Ref

class MapFragmentShowPinAndDrawLambda1(
    private val fragment: MapFragment,
    private val visibleRef: Ref.BooleanRef,
    private val pin: MapPin
) : () -> Unit {

    override fun invoke() {
        // Draws the pin and records whether it is shown, for the caller holding the ref.
        visibleRef.element = fragment.addPin(pin)

        if (!visibleRef.element) {
            Debugger.i("MF", "showPinAndDraw hide invalid location " + pin.participant.name)
        }
    }
}
