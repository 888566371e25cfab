/*
 * Shows audio devices as a list whose rows let the user pick a path and, in ACTIVE mode, reorder
 * entries and remove disconnected ones. The `mode` field decides per bind which extra row controls
 * are shown, and every row inflates the same layout. `setListData` is the single point that
 * replaces `entries`, animates the change through `DiffUtil` and, if asked, tells `listeners`
 * which entry is now first. `moveItem` reorders a copy and routes it through `setListData`, so
 * listeners learn the new first entry.
 */
package com.milalia.eptt.android.adapter

import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.audio.path.AudioDeviceItem
import app.chat.adapter.AttachmentDiffCallback
import app.drawer.dsl.ViewUtils
import app.util.events.SynchronizedList
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.domain.audiopath.AudioPathList

class AudioPathListAdapter : RecyclerView.Adapter<AudioPathListAdapter.ViewHolder>() {

  val listeners = SynchronizedList<AudioPathListener>()

  val entries = ArrayList<AudioDeviceItem>()

  var mode = AudioPathList.Type.UNINITIALIZED

  override fun getItemViewType(position: Int): Int {
    // Every row returns the same value, so all rows share one view type and one inflated layout.
    return mode.ordinal
  }

  override fun getItemCount(): Int {
    return entries.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.type = mode.ordinal

    val path = entries[position]

    Log.d(TAG, "bind $path ${path.isDisconnected()}, ${holder.type}")

    val icon = holder.layout.findViewById<ImageView>(R.id.iv_icon)
    icon?.run {
      // Priority is in use, then available, then unavailable, so a device that is in use shows its
      // selected icon even if it is also available.
      val iconId = when {
        path.audioDevice.inUse -> path.selectedIcon
        path.audioDevice.available -> path.icon
        else -> path.unavailableIcon
      }
      // Icons come from the shared map by resource id; an id missing from the map sets a null
      // drawable.
      setImageDrawable(iconDrawables[iconId])
      setOnClickListener {
        listeners.forEach { it.onPathSelected(path) }
      }
    }

    val title = holder.layout.findViewById<TextView>(R.id.tv_name)
    title?.run {
      val context = holder.layout.context
      // The device name is appended only when it differs from the handset model, so the built-in
      // device shows just its localized name.
      text = if (path.audioDevice.name != Build.MODEL) {
        context.getString(R.string.audio_path_name,
            context.getString(path.nameRes),
            path.audioDevice.name)
      } else {
        context.getString(path.nameRes)
      }
      setOnClickListener {
        listeners.forEach { it.onPathSelected(path) }
      }
    }

    // Modes other than ACTIVE and AVAILABLE leave the remove and handle views as they were.
    if (holder.type == AudioPathList.Type.ACTIVE.ordinal) {
      holder.layout.findViewById<ImageView>(R.id.iv_remove)?.run {
        if (path.isDisconnected()) {
          setImageDrawable(iconDrawables[R.drawable.ic_audiowidget_remove])
          setOnClickListener {
            listeners.forEach { it.onPathSelected(path) }
          }
        }
        ViewUtils.setVisible(this, path.isDisconnected())
      }

      holder.layout.findViewById<ImageView>(R.id.iv_handle)?.run {
        ViewUtils.setVisible(this, true)
      }

    } else if (holder.type == AudioPathList.Type.AVAILABLE.ordinal) {
      holder.layout.findViewById<ImageView>(R.id.iv_remove)?.run {
        ViewUtils.setVisible(this, false)
      }

      holder.layout.findViewById<ImageView>(R.id.iv_handle)?.run {
        ViewUtils.setVisible(this, false)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val layout = LayoutInflater.from(parent.context).inflate(R.layout.audio_path_list_item,
        parent, false) as ConstraintLayout
    return ViewHolder(layout)
  }

  fun setListData(list: ArrayList<AudioDeviceItem>, notifyListeners: Boolean) {
    // The diff must be computed before `entries` is changed, since the callback is handed that
    // same list as the old data.
    val diff = DiffUtil.calculateDiff(AttachmentDiffCallback(this.entries, list))
    // Removing the list's own contents from itself empties it.
    this.entries.removeAll(entries)
    this.entries.addAll(list)
    diff.dispatchUpdatesTo(this)
    if (notifyListeners) {
      // The first entry counts as the current path; an empty list reports null.
      listeners.forEach { it.onCurrentPathChanged(entries.getOrNull(0)) }
    }
  }

  @Suppress("UNCHECKED_CAST")
  fun moveItem(fromPosition: Int, toPosition: Int) {
    if (fromPosition < 0 || fromPosition >= entries.size || toPosition < 0 || toPosition >= entries.size) {
      return
    }

    // A copy is reordered so the diff still sees the old order; for example, [A,B,C] moved from 0
    // to 2 becomes [B,C,A], and B is reported as current.
    val tmp = entries.clone() as ArrayList<AudioDeviceItem>
    val item = tmp.removeAt(fromPosition)
    tmp.add(toPosition, item)

    setListData(tmp, true)
  }

  interface AudioPathListener {
    fun onPathSelected(item: AudioDeviceItem)

    fun getPaths(): ArrayList<AudioDeviceItem>

    fun onCurrentPathChanged(item: AudioDeviceItem?)
  }

  inner class ViewHolder(val layout: ConstraintLayout) : RecyclerView.ViewHolder(layout) {
    /**
     * Stays -1 until the holder is first bound.
     */
    var type = -1
  }

  companion object {

    /**
     * Shared by all adapters and filled elsewhere; rows bound before it is filled show no icon.
     */
    val iconDrawables = HashMap<Int, Drawable?>(14)

    private const val TAG = "APWA"
  }
}
