/*
 * Shows the recorded talk bursts of one call in a list and drives their playback with reverse,
 * play/pause and forward buttons, a progress bar and elapsed/remaining time labels. The adapter's
 * playbackState is the shared state: count holds STATE_STOPPED, STATE_PLAYING or STATE_PAUSED,
 * talkBurst the current burst, flags the total frame count, and startTime/endTime positions. Both
 * user clicks and player callbacks write to it, then refresh the list. User actions go through
 * CallPlaybackViewModel to start, pause, resume or skip. Player callbacks are posted to the
 * main-thread handler before they touch views, and playbackComplete chains on to the next burst
 * without an error. onViewCreated must register the fragment as the player's listener before
 * callbacks arrive, and exitPlayback tears playback down before leaving.
 */
package com.milalia.eptt.android.fragment

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.PlaybackAdapter
import app.drawer.dsl.ViewUtils
import app.ui.listeners.PlayBackClickListener
import app.ui.listeners.PlayBackScrollListener
import app.ui.listeners.PlayBackStateObserver
import app.ui.listeners.TalkBurstListObserver
import app.viewmodel.CallPlaybackViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.util.ext.popFragmentAndNavBack
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.TabViewModel
import com.milalia.eptt.jcommon.Debugger
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class PlayBackFragment : BaseFragment(ViewState.PlaybackViewState.INSTANCE),
    RecordedCallPlayerInterface.Listener, View.OnClickListener,
    PlaybackAdapter.PlaybackListener {
    private companion object {
        /**
         * Tag for every Debugger log line and for the delete dialog.
         */
        private const val TAG = "PBF"

        /**
         * Position of the first entry in filtered playback lists, and the scroll target when a
         * burst starts at frame 0.
         */
        private const val defaultIndex = 0

        // Values of the adapter's playback state
        private const val STATE_STOPPED = 0
        private const val STATE_PLAYING = 1
        private const val STATE_PAUSED = 2

        // Duration of one recorded frame in milliseconds
        private const val FRAME_PERIOD_MS = 20
    }

    /**
     * Scoped to this fragment and built by eschatViewModelFactory from BaseFragment.
     */
    val playbackViewModel: CallPlaybackViewModel by viewModels { eschatViewModelFactory }
    /**
     * Player callbacks post their work here so that view and adapter updates run on the main
     * thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())
    @JvmField
    val adapter: PlaybackAdapter = PlaybackAdapter()
    /**
     * Loaded in onCreate because getString needs an attached context; shown in the remaining-time
     * label after a reset.
     */
    private lateinit var negativeZeroMinutes: String
    private var playDrawable: Drawable? = null
    /**
     * Formatting in UTC makes a millisecond duration print as minutes:seconds with no local
     * offset, e.g. 65000 ms gives "1:05".
     */
    private var timeFormat: SimpleDateFormat = SimpleDateFormat("m:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Set true by user actions; while true, playbackStarted scrolls the active burst towards the
     * middle of the list.
     */
    @JvmField
    var scrollToActiveBurst = true
    /**
     * Index of the active burst in talkBurstsLD; -1 means unknown and disables the centring
     * scroll.
     */
    private var activeBurstIndex = -1
    /**
     * While true, clicks are refused, and progress and completion callbacks pause the player.
     */
    @JvmField
    var isCallActive = false
    /**
     * Set in onPause and cleared in onResume so late progress callbacks can pause playback.
     */
    private var inBackground = false

    private lateinit var tabViewModel: TabViewModel
    /**
     * View references stay null until onCreateView, so every use goes through ?. and does nothing
     * without a view.
     */
    private var reverseButton: ImageButton? = null
    private var playPauseButton: ImageButton? = null
    private var forwardButton: ImageButton? = null
    private var elapsedTimeView: TextView? = null
    private var remainingTimeView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var recyclerView: RecyclerView? = null
    @JvmField
    var layoutManager: LinearLayoutManager? = null

    /**
     * Stops the player and cancels the timer first, and resets the state while the views still
     * exist. Only then does it pop the fragment and show the tabs again. Back press and the
     * confirmed delete both end here.
     */
    fun exitPlayback() {
        playbackViewModel.callPlaybackUseCase.timer?.player?.stop()
        playbackViewModel.callPlaybackUseCase.cancelTimer()
        resetPlayerState()
        requireActivity().popFragmentAndNavBack()
        tabViewModel.tabsVisible.value = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Enabled and bound to this fragment's lifecycle, so a back press stops playback through
        // exitPlayback.
        requireActivity().onBackPressedDispatcher.addCallback(this, true ) {
            exitPlayback()
        }

        negativeZeroMinutes = getString(R.string.negative_zero_minutes)
        playDrawable = context?.getDrawable(R.drawable.ic_playback_btn_play)
    }

    /**
     * Clearing first replaces whatever items the host had added. The trash item is forced visible,
     * and the audio-path icon is refreshed on every activePaths change for as long as the view
     * lives.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        Debugger.i(TAG, "menu options in Playback Fragment list fragment")
        menu.clear()
        inflater.inflate(R.menu.playback_menu, menu)
        val searchItem = menu.findItem(R.id.playback_menu_trash)
        searchItem?.apply {
            this.isVisible = true
        }
        audioPathViewModel.activePaths.observe(
            viewLifecycleOwner, {
                menu.findItem(R.id.playback_menu_apw).setIcon(audioPathViewModel.iconResId)
            }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        val view = inflater.inflate(R.layout.play_back_frag, container, false)

        val playbackRecyclerView: RecyclerView =
            view.findViewById(R.id.playback_recycler_view)!!
        playbackRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@PlayBackFragment.adapter
            ViewUtils.addDividerItemDecoration(this)
            setHasFixedSize(true)
            addOnScrollListener(PlayBackScrollListener(this@PlayBackFragment))
        }

        recyclerView = playbackRecyclerView
        // The cast holds because the apply block above assigned a LinearLayoutManager.
        layoutManager = playbackRecyclerView.layoutManager as LinearLayoutManager
        reverseButton = view.findViewById(R.id.media_reverse_button)
        playPauseButton = view.findViewById(R.id.media_play_pause_button)
        forwardButton = view.findViewById(R.id.media_forward_button)
        elapsedTimeView = view.findViewById(R.id.media_time_elapsed)
        remainingTimeView = view.findViewById(R.id.media_time_remaining)
        progressBar = view.findViewById(R.id.media_progress_bar)

        // All three buttons share onClick, which dispatches on the view id.
        reverseButton?.setOnClickListener(this)
        playPauseButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)

        (activity as AppCompatActivity).setSupportActionBar(view.findViewById<Toolbar?>(R.id.playback_toolbar))
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setTitle(R.string.playback_toolbar_title)
        view.findViewById<Toolbar>(R.id.playback_toolbar)!!
            .setNavigationOnClickListener(PlayBackClickListener(this))

        return view
    }

    /**
     * Decides by the current state. When stopped, it plays the tapped burst. When playing, tapping
     * the same burst pauses it and tapping another restarts from that one. When paused, tapping
     * the same burst resumes it and tapping another restarts, but only if a current burst exists.
     * Taps during a call or on an error burst are ignored apart from a toast or log.
     */
    override fun onBurstSelected(talkBurst: RecordedTalkBurst) {
        Debugger.i(TAG, "onBurstClicked")

        if (isCallActive) {
            showCannotPlayDuringCall()
        } else if (talkBurst.error) {
            Debugger.i(TAG, "onBurstClicked error. Dont play burst.")
        } else {
            scrollToActiveBurst = true
            // Stays -1 when the list is null or does not contain the burst.
            activeBurstIndex = playbackViewModel.talkBurstsLD.value?.indexOf(talkBurst) ?: -1
            when (adapter.playbackState.count) {
                STATE_STOPPED -> {
                    Debugger.i(TAG, "onburstclicked with player stopped. start playing list from this burst")
                    playBurst(talkBurst)
                }
                STATE_PLAYING -> if (adapter.playbackState.talkBurst == talkBurst) {
                    playbackViewModel.pause()
                    playPauseButton?.setImageDrawable(playDrawable)
                    adapter.playbackState.count = STATE_PAUSED
                    Debugger.i(TAG, "onBurstClicked active talkburst. pause talkburst")
                } else {
                    playBurst(talkBurst)
                    Debugger.i(TAG, "onBurstClicked non-active talkburst. start playing from this talkburst")
                }
                STATE_PAUSED -> if (adapter.playbackState.talkBurst == talkBurst) {
                    val recorder = playbackViewModel.callPlaybackUseCase.timer
                    recorder?.player?.resume()
                    // Pause icon, because playback is running again.
                    playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))
                    adapter.playbackState.count = STATE_PLAYING
                    Debugger.i(TAG, "onBurstClicked unpause talkburst")
                } else if (adapter.playbackState.talkBurst != null) {
                    playBurst(talkBurst)
                    Debugger.i(TAG, "onburstclicked with player paused non-active burst. start playing list this burst")
                }
            }
        }
    }

    /**
     * Trash opens a confirmation; OK deletes the recent call identified by the history sequence,
     * empties the list and leaves the screen, while Cancel does nothing. Returning true marks the
     * item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.playback_menu_trash -> {
                Debugger.i(TAG, "trashcan clicked")
                context?.let { ctx ->
                    dialogFactory.showYesNoCancelDialog(
                        ctx.getString(R.string.call_playback_delete_title),
                        ctx.getString(R.string.call_playback_delete_warning),
                        ctx.getString(R.string.ok),
                        {
                            playbackViewModel.historyLD.value?.let {
                                playbackViewModel.callPlaybackUseCase.burstTimer?.deleteRecentCall(it.sequence)
                            }
                            // postValue hands the empty list to observers later on the main
                            // thread.
                            playbackViewModel.talkBurstsLD.postValue(emptyList())
                            adapter.notifyDataSetChanged()
                            exitPlayback()
                        },
                        ctx.getString(R.string.cancel),
                        {},
                        TAG
                    )
                }
                true
            }
            R.id.playback_menu_apw -> {
                showAudioPathWidget()
                true
            }
            else -> false
        }
    }

    /**
     * Pauses playback whenever the fragment leaves the foreground; the flag also covers progress
     * callbacks that arrive afterwards.
     */
    override fun onPause() {
        Debugger.i(TAG, "onPause")
        super.onPause()
        inBackground = true
        playbackViewModel.pause()
    }

    override fun onResume() {
        Debugger.i(TAG, "onResume")
        super.onResume()
        inBackground = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter.apply {
            listener = this@PlayBackFragment
            // Each new view starts in the stopped state.
            playbackState.count = STATE_STOPPED
        }

        // Does nothing when the timer or player is not yet created, and then this fragment
        // receives no player callbacks.
        playbackViewModel.callPlaybackUseCase.timer?.player?.setListener(this)
        // Activity-scoped, so the tab visibility set in exitPlayback is seen by the host.
        tabViewModel = ViewModelProvider(requireActivity(), eschatViewModelFactory).get(
            TabViewModel::class.java)

        playbackViewModel.talkBurstsLD.observe(viewLifecycleOwner, TalkBurstListObserver<Any>(this))
        callWidgetViewModel.callStatus.observe(
            viewLifecycleOwner,
            PlayBackStateObserver<Any>(this)
        )
    }

    @SuppressLint("SetTextI18n")
    private fun resetPlayerState() {
        // Sets the progress bar to state.flags and leaves flags itself unchanged. Clearing
        // talkBurst makes the reverse, forward and paused-resume branches do nothing until the
        // next playbackStarted.
        val state = adapter.playbackState
        state.count = STATE_STOPPED
        playPauseButton?.setImageDrawable(playDrawable)
        progressBar?.progress = state.flags
        remainingTimeView?.text = negativeZeroMinutes
        state.endTime = 0
        state.talkBurst = null
    }

    /**
     * Only the timer is started here; the state becomes playing when the player reports
     * playbackStarted.
     */
    private fun playBurst(burst: RecordedTalkBurst) {
        playbackViewModel.callPlaybackUseCase.timer?.player?.stop()
        resetPlayerState()
        playbackViewModel.startPlaybackTimer(burst)
    }

    /**
     * Totals frames over all bursts, error ones included, and skips a null totalFrames. For
     * example, 500 + 250 + null gives 750 frames, a progress max of 750 and a remaining label of
     * 750 × 20 = 15000 ms, "0:15".
     */
    @SuppressLint("SetTextI18n")
    fun updateProgressDisplay() {
        val state = adapter.playbackState
        // total frames
        var i = 0
        playbackViewModel.talkBurstsLD.value?.forEach { burst ->
            burst.totalFrames?.let {
                i += it
            }
        }
        state.flags = i
        progressBar?.max = adapter.playbackState.flags
        remainingTimeView?.text = timeFormat.format(adapter.playbackState.flags * FRAME_PERIOD_MS)
        elapsedTimeView?.text = getString(R.string.zero_minutes)
        progressBar?.progress = 0
    }

    private fun showCannotPlayDuringCall() {
        // Shows the toast only while attached to a context.
        context?.apply {
            val warning = getString(R.string.cannot_start_playback_during_active_ptt_call)
            showToast(warning)
        }
    }

    override fun onClick(v: View?) {
        // A null view also takes the warning path and shows the call toast.
        if (isCallActive || v == null) {
            Debugger.w(TAG, "onClick skip isCallActive=$isCallActive v=${v}")
            showCannotPlayDuringCall()
            return
        }
        when (v.id) {
            R.id.media_reverse_button -> {
                if (adapter.playbackState.talkBurst != null) {
                    scrollToActiveBurst = true
                    // skipReverse returning false, or no player at all, marks the current burst as
                    // an error; true clears the mark.
                    playbackViewModel.markErrorBurst(
                        adapter.playbackState.talkBurst,
                        !(playbackViewModel.callPlaybackUseCase.timer?.player?.skipReverse()
                            ?: false),
                    )
                    // The state and icon switch to playing at once, before any player callback.
                    adapter.playbackState.count = STATE_PLAYING
                    playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))
                    Debugger.i(TAG, " skip reverse")
                } else {
                    Debugger.i(TAG, " cant skip reverse current talk burst is null")
                }
            }
            R.id.media_play_pause_button -> {
                scrollToActiveBurst = true
                when (adapter.playbackState.count) {
                    // Starts from the first burst without an error and computes totals first so
                    // progress callbacks have a max; an empty or null list leaves everything
                    // stopped.
                    STATE_STOPPED -> {
                        val playbackList: MutableList<RecordedTalkBurst>? =
                            playbackViewModel.talkBurstsLD.value?.filter { !it.error }
                                ?.toMutableList()
                        playbackList?.apply {
                            if (isNotEmpty()) {
                                this[defaultIndex]?.let {
                                    updateProgressDisplay()
                                    playbackViewModel.play(it)
                                    playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))
                                    adapter.playbackState.count = STATE_PLAYING
                                    Debugger.i(TAG, " start playing  talkburst")
                                }
                            }
                        }
                    }
                    STATE_PLAYING -> {
                        playbackViewModel.pause()
                        playPauseButton?.setImageDrawable(playDrawable)
                        adapter.playbackState.count = STATE_PAUSED
                        Debugger.i(TAG, " pause talkburst")
                    }
                    // Paused with no current burst, e.g. after a reset, does nothing.
                    STATE_PAUSED -> {
                        if (adapter.playbackState.talkBurst != null) {
                            playbackViewModel.callPlaybackUseCase.timer?.player?.resume()
                            playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))
                            adapter.playbackState.count = STATE_PLAYING
                            Debugger.i(TAG, " unpause talkburst")
                        }
                    }
                }
            }
            R.id.media_forward_button -> {
                if (adapter.playbackState.talkBurst != null) {
                    scrollToActiveBurst = true
                    // Same error rule as reverse: a false result from skipForward marks the burst.
                    playbackViewModel.markErrorBurst(
                        adapter.playbackState.talkBurst,
                        !(playbackViewModel.callPlaybackUseCase.timer?.player?.skipForward()
                            ?: false),
                    )
                    adapter.playbackState.count = STATE_PLAYING
                    playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))
                    Debugger.i(TAG, " skipForward")
                } else {
                    Debugger.i(TAG, " cant  skipForward talk burst is null")
                }
            }
        }
    }

    /**
     * Records the new burst and its start position as playing and clears any earlier error mark.
     */
    override fun playbackStarted(talkBurst: RecordedTalkBurst, startFrame: Int, startTime: Int) {
        handler.post {
            Debugger.i(TAG, " playbackStarted")
            adapter.playbackState.apply {
                count = STATE_PLAYING
                // The unqualified startTime is the callback parameter, which shadows the state's
                // field inside apply.
                startTime.also {
                    this.startTime = it
                }
                endTime = 0
                this.talkBurst = talkBurst
            }

            // Clear error flags for retuned burst
            playbackViewModel.markErrorBurst(talkBurst, false)

            playPauseButton?.setImageDrawable(context?.getDrawable(R.drawable.ic_playback_btn_pause))

            if (scrollToActiveBurst) {
                // Offset of half the list height puts the burst's top at mid-screen, e.g. 400 px
                // in an 800 px list.
                val height = recyclerView?.height?.div(2)
                val ll = layoutManager
                if (ll != null && height != null && activeBurstIndex != -1) {
                    ll.scrollToPositionWithOffset(activeBurstIndex, height)
                }
            }

            // Starting at frame 0 also requests a scroll to the first item, issued after the
            // centring request.
            if (startFrame == 0) {
                layoutManager?.scrollToPosition(defaultIndex)
            }

            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Still updates the display after pausing. For example, with flags 1500 and frames 500,
     * elapsed is 10000 ms "0:10" and remaining is "-0:20".
     */
    override fun playbackProgress(burst: RecordedTalkBurst, position: Int, frames: Int) {
        handler.post {
            Debugger.i(TAG, " playbackProgress")
            if (isCallActive || inBackground) {
                Debugger.i(TAG, " playbackProgress  call is active or app in BG so pause playback")
                playbackViewModel.pause()
            }
            adapter.playbackState.endTime = position
            elapsedTimeView?.text = timeFormat.format(frames * FRAME_PERIOD_MS)
            remainingTimeView?.text = "-${timeFormat.format(
                FRAME_PERIOD_MS * (adapter.playbackState.flags - frames))}"
            progressBar?.progress = frames
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Only the log line is posted; markErrorBurst runs directly on the callback's thread.
     */
    override fun playbackError(burst: RecordedTalkBurst, error: RecordedCallPlayerInterface.Listener.Error, message: String?) {
        handler.post(PlaybackErrorRunnable)
        playbackViewModel.markErrorBurst(burst, true)
    }

    private object PlaybackErrorRunnable : Runnable {
        override fun run() {
            Debugger.i(TAG, " playbackError")
        }
    }

    /**
     * When the last list entry finishes, the state resets. Otherwise it starts the next non-error
     * burst after the finished one, but only if the state is still playing, so a pause in between
     * ends the chain. With [A, B(error), C] and A finishing, it plays C and sets activeBurstIndex
     * to 2. If the burst is not in the list, indexOf gives -1 and the search starts at 0.
     */
    override fun playbackComplete(completedBurst: RecordedTalkBurst) {
        handler.post {
            if (isCallActive) {
                Debugger.i(TAG, " playbackComplete during active call pause recording.")
                playbackViewModel.pause()
            }

            val list = playbackViewModel.talkBurstsLD.value
            if (list != null && list.isNotEmpty()) {
                if (list[list.size - 1] == completedBurst) {
                    resetPlayerState()
                    Debugger.i(TAG, " playback complete last burst = true")
                } else {
                    val index = list.indexOf(completedBurst)
                    val playbackList = list.subList(index + 1, list.size).filter {
                        !it.error }.toMutableList()
                    if (playbackList.isNotEmpty() &&
                        adapter.playbackState.count == STATE_PLAYING
                        ) {
                        playbackViewModel.startPlaybackTimer(playbackList[defaultIndex])
                        activeBurstIndex = list.indexOf(playbackList[defaultIndex])

                        val itemIndex = layoutManager?.findFirstVisibleItemPosition()
                        val lastIndex = layoutManager?.findLastVisibleItemPosition()

                        if (itemIndex != null && lastIndex != null) {
                            // Auto-scroll stays on, or turns on when the new burst lies within the
                            // visible range.
                            scrollToActiveBurst = scrollToActiveBurst ||
                                    (index + 1 >= itemIndex && activeBurstIndex < lastIndex)
                        }

                        Debugger.i(TAG, "playback complete last burst = false. play burst index = ${index + 1}")
                    } else {
                        resetPlayerState()
                        Debugger.i(TAG, " playback complete last burst = false. remaining bursts contain errors or incorrect playback state.")
                    }
                }
            }
            // Runs on every completion, whichever branch was taken above.
            adapter.playbackState.let {
                it.endTime = it.startTime
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Cancels the timer and keeps the paused burst as current, so resume and the same-burst tap
     * can continue it.
     */
    override fun playbackPaused(talkBurst: RecordedTalkBurst) {
        handler.post {
            Debugger.i(TAG, " playbackPaused")
            playbackViewModel.callPlaybackUseCase.cancelTimer()
            adapter.playbackState.apply {
                count = STATE_PAUSED
                this.talkBurst = talkBurst
            }
            playPauseButton?.setImageDrawable(playDrawable)
            adapter.notifyDataSetChanged()
        }
    }
}
