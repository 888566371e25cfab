/*
 * Binds recorded talk bursts to rows of a RecyclerView, showing each talker's bold name, the
 * burst's wall-clock time and a duration. The one burst equal to playbackState.talkBurst is drawn
 * activated, with a visible progress bar, the elapsed time and a negative remaining time. Every
 * other row shows its full length, with those views hidden. Rows whose burst has its error flag
 * set get a red background, and others get back the background captured when their holder was
 * created. Callers own talkBursts and playbackState and must notify the adapter after changing
 * either, since it never notifies itself.
 */
package app.chat.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.call.TalkBurstRecorder.TalkBurstState
import app.drawer.dsl.ViewUtils
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable

class PlaybackAdapter : RecyclerView.Adapter<PlaybackAdapter.PlaybackHolder>() {

    interface PlaybackListener {
        fun onBurstSelected(burst: RecordedTalkBurst)
    }

    var listener: PlaybackListener? = null

    /**
     * Rows are read by index straight from this list, so its size and order are the item count and
     * the row positions.
     */
    var talkBursts = arrayListOf<RecordedTalkBurst>()

    /**
     * Formats a count of milliseconds as an elapsed time, and fixing the zone to UTC keeps the
     * device offset out, so 3000 prints as 0:03. Minutes are not carried into hours, so 3,660,000
     * ms prints as 1:00.
     */
    var durationFormat = SimpleDateFormat("m:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }
    var timeFormat = SimpleDateFormat("h:mm:ss a", Locale.getDefault())

    /**
     * Compared by equality with each bound burst to choose the single row that shows playback
     * progress.
     */
    var playbackState: TalkBurstState = TalkBurstState()

    override fun getItemCount() = talkBursts.size

    override fun onBindViewHolder(holder: PlaybackHolder, position: Int) {
        val burst = talkBursts[position]
        with(holder.layout) {
            // The name is first colored through ViewUtils, then a bold span is laid over its whole
            // length; a null or empty username falls back to the unknown string.
            with(findViewById<TextView>(R.id.talker_name_tv)!!) {
                var talkerName = burst.username
                if (talkerName == null  || talkerName.isEmpty()) {
                    talkerName = context.getString(R.string.unknown)
                }

                val whiteName = ViewUtils.colorViewText( this, R.color.white, SpannableString(talkerName))

                val spanString = SpannableString(whiteName)
                spanString.setSpan(StyleSpan(Typeface.BOLD), 0,
                    whiteName.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

                this.text = spanString
            }

            // When the burst has no timestamp the view is not written, so a recycled row keeps the
            // text it last showed.
            with(findViewById<TextView>(R.id.timestamp_tv)!!) {
                val burstTime = burst.timestamp
                if (burstTime != null) {
                    this.text = ViewUtils.colorViewText(this, R.color.eschat_blue,
                        SpannableString(timeFormat.format(burstTime)))
                }
            }

            // Frame counts are multiplied by 20 before formatting, so durationFormat reads them as
            // 20 ms each; a 500-frame burst with endTime 200 shows elapsed 0:04 and remaining
            // -0:06.
            if (playbackState.talkBurst == burst) {
                if (!isActivated) {
                    isActivated = true
                }

                with(findViewById<TextView>(R.id.time_remaining_tv)!!) {
                    this.text = StringBuilder().append(context?.getString(R.string.negative_sign))
                    .append(durationFormat.format(((burst.totalFrames - playbackState.endTime) * 20))).toString()
                }

                with(findViewById<ProgressBar>(R.id.burstProgressBar)!!) {
                    ViewUtils.setVisibleState(this, View.VISIBLE)
                    // The bar's maximum comes from startTime and its position from endTime.
                    max = playbackState.startTime
                    progress = playbackState.endTime
                }

                with(findViewById<TextView>(R.id.time_elapsed_tv)!!) {
                    ViewUtils.setVisibleState(this, View.VISIBLE)
                    this.text = durationFormat.format((playbackState.endTime * 20))
                }
            }
            else {
                // Both branches rewrite the text and visibility of the progress views, so a
                // recycled row that last showed the playing burst is reset here.
                if (isActivated) {
                    isActivated = false
                }

                with(findViewById<TextView>(R.id.time_remaining_tv)!!) {
                    this.text = durationFormat.format((burst.totalFrames * 20))
                }

                with(findViewById<TextView>(R.id.time_elapsed_tv)!!) {
                    ViewUtils.setVisibleState(this, View.INVISIBLE)
                }

                with(findViewById<ProgressBar>(R.id.burstProgressBar)!!) {
                    ViewUtils.setVisibleState(this, View.INVISIBLE)
                }
            }

            // A burst with an error gets a red background; otherwise the row's original
            // background is restored.
            if (burst.error) {
                this.background = ColorDrawable(Color.RED)
            } else {
                this.background = holder.defaultBackground
            }

            // A fresh listener is set on each bind, so a click refers to the burst now in this row
            // rather than one bound earlier.
            setOnClickListener(TalkBurstClickListener(holder, burst))
        }
    }

    /**
     * Inflated against the parent for its layout params but not attached, since RecyclerView adds
     * the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaybackHolder {
        val itemLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.play_back_item, parent, false)

        return PlaybackHolder(itemLayout)
    }

    inner class PlaybackHolder(val layout: View) : RecyclerView.ViewHolder(layout),
        View.OnCreateContextMenuListener {

        /**
         * Read once from the freshly inflated row, before any bind can replace it with the red
         * error background.
         */
        val defaultBackground: Drawable? = layout.background

        override fun onCreateContextMenu(menu: ContextMenu?,
                                         view: View?,
                                         info: ContextMenu.ContextMenuInfo?) {
        }
    }
}
