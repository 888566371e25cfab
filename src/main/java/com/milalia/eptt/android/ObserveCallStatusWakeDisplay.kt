/*
 * Wakes and unlocks the display while calls are active, but only when the bound service's headset
 * sound profile turns its wake lock on. An event with an active count above zero turns the screen
 * on, shows over the lock screen, dismisses the keyguard and keeps the screen on; a count of zero
 * clears these again. API 27 and later use activity methods, older versions window flags.
 */
package com.milalia.eptt.android

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.view.WindowManager
import app.call.events.CallStatusEvent

internal class ObserveCallStatusWakeDisplay(private val activity: PttActivity) :
    (CallStatusEvent) -> Unit {
    @Suppress("DEPRECATION")
    override fun invoke(event: CallStatusEvent) {
        // Null when unbound or any link in the chain is missing, which leaves the window
        // untouched.
        val wakeLock = if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.configuration
                ?.headsetSoundProfile?.wakeLock?.use
        } else {
            null
        }
        if (wakeLock == true) {
            val active = event.activeCount > 0
            var flags = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                activity.setTurnScreenOn(active)
                activity.setShowWhenLocked(active)
            } else {
                flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            }
            // From O on, the keyguard dismissal is only requested when active; nothing here undoes
            // it when the count drops to zero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (active) {
                    (activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).requestDismissKeyguard(
                        activity, null
                    )
                }
            } else {
                flags = flags or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            }
            // Keep-screen-on is set on every version; below O it joins the turn-on,
            // show-when-locked and dismiss-keyguard flags, so all are added or cleared together.
            val windowFlags = flags or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            if (active) {
                activity.window.addFlags(windowFlags)
            } else {
                activity.window.clearFlags(windowFlags)
            }
        }
    }
}
