/*
 * Used as a function over a listener, it stores that listener's paths in `ref`, and each call
 * overwrites the previous result.
 */
package com.milalia.eptt.android.adapter

import app.audio.path.AudioDeviceItem
import kotlin.jvm.internal.Ref

class PathsCollector(
  private val ref: Ref.ObjectRef<ArrayList<AudioDeviceItem>>
) : (AudioPathListAdapter.AudioPathListener) -> Unit {

  override fun invoke(listener: AudioPathListAdapter.AudioPathListener) {
    ref.element = listener.getPaths()
  }
}
