/*
 * Handles a message-read event by asking the observer's fragment list view model to re-emit
 * message metadata.
 */
package com.milalia.eptt.android.fragment

import app.ui.listeners.MessagesReadObserver

class MessageReadEventHandler(private val observer: MessagesReadObserver) {
    suspend fun handleMessageRead() {
        val position = MessagesListFragment.DEFAULT_POSITION
        observer.fragment.messageListVm.emitMessageMetaData()
    }
}
