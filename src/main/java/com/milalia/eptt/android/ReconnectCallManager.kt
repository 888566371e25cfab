package com.milalia.eptt.android

/**
 * Does nothing if the service is unbound or no call manager is reachable.
 */
suspend fun reconnectCallManager() {
    if (!ESChatServiceConnection.bound) {
        return
    }

    val callManager = ESChatServiceConnection.service?.service?.core?.core ?: return
    callManager.reconnect()
}
