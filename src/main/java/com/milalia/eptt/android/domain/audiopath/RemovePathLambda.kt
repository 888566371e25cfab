/*
 * Predicate that matches any audio device item whose key equals the captured path's key.
 */
package com.milalia.eptt.android.domain.audiopath

import app.audio.path.AudioDeviceItem

class RemovePathLambda(
    val path: AudioDeviceItem,
) : Function1<AudioDeviceItem, Boolean> {
    override fun invoke(item: AudioDeviceItem): Boolean {
        return item.key == path.key
    }
}
