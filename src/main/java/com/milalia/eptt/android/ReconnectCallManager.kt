/*
 * Asks the call manager's network retry to reconnect; it returns without doing anything when the
 * service is unbound or no CallManager is reachable.
 */
package com.milalia.eptt.android

import app.callmanager.CallManager

suspend fun reconnectCallManager() {
    if (!ESChatServiceConnection.bound) {
        return
    }

    val callManager = ESChatServiceConnection.service?.service?.core?.core as? CallManager ?: return
    callManager.networkRetry.reconnect()
}
