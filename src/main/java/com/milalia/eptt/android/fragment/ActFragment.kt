/*
 * Builds the auto-call tester screen: it inflates the layout, fills six numeric settings fields
 * and a group spinner from the view model's current mode, and writes user edits back into that
 * mode. Radio buttons choose which mode is shown, and bindCallSettings redraws the fields, field
 * visibility, the email switch and the spinner selection for a given state. Text watchers parse
 * each field as it changes and store the number in vm.currentMode. The group spinner is rebuilt
 * from a GroupList whenever updateGroupSpinner is called, with entryIndexMap linking group ids to
 * spinner positions.
 */
package com.milalia.eptt.android.fragment

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import app.error.text.ContactNameFormatter
import app.ui.binding.AutoCallBinding
import app.ui.listeners.ActBackClickListener
import app.ui.listeners.ActGroupListObserver
import app.ui.listeners.ActModeObserver
import app.ui.listeners.ActStartStopObserver
import app.ui.listeners.AutoCallRadioListener
import app.ui.listeners.AutoCallSwitchListener
import app.ui.listeners.BackPressCallback
import app.ui.listeners.StartTestClickListener
import app.util.events.AutoCallTesterState
import app.viewmodel.AutoCallViewModel
import com.bluebirdcorp.eptt.android.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.service.ESChatCallManager
import com.milalia.eptt.android.util.datastructures.ModeType
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.core.common.GroupList

class ActFragment : BaseFragment(ViewState.AutoCallTesterViewState.INSTANCE) {

    companion object {
        /**
         * Spinner position used when no group is set or the group id is not in entryIndexMap.
         */
        private const val DEFAULT_SELECTION = 0
    }

    // Settings fields shown as text inputs, in layout order
    private enum class InputField {
        VOICE_BURSTS,
        FLOOR_IDLE,
        DELAY_BETWEEN_CALLS,
        FLOOR_GRANTED,
        START_DELAY,
        EMAIL_AFTER_CALL
    }

    /**
     * Holds the inflated binding, assigned in onCreateView; reading it before then throws because
     * it is lateinit.
     */
    lateinit var b: AutoCallBinding
    val vm: AutoCallViewModel by viewModels(
        ownerProducer = { this },
        factoryProducer = { eschatViewModelFactory }
    )
    private lateinit var spinnerAdapter: SpinnerAdapter
    private val editorActionListener = EditorActionListener()
    /**
     * Maps a group entry id to its position in the current spinner adapter; it is rebuilt on every
     * non-null call to updateGroupSpinner, and with duplicate ids the last index wins.
     */
    var entryIndexMap = mutableMapOf<Int, Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Passing the fragment as owner ties the callback to its lifecycle, so the dispatcher
        // drops it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, BackPressCallback(this, true))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Removes any menu items already added, so the toolbar shows no options for this screen.
        menu.clear()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = DataBindingUtil.inflate<AutoCallBinding>(
        inflater, R.layout.act_frag, container, false
    ).apply {
        lifecycleOwner = viewLifecycleOwner
        b = this
        // Below API 26 the four mode radios get a fixed text size from a dimension resource.
        if (Build.VERSION.SDK_INT < 26) {
            resources.getDimension(R.dimen.act_fixed_textSize).let {
                b.defaultRadio.setTextSize(it)
                b.historyRadio.setTextSize(it)
                b.recordingRadio.setTextSize(it)
                b.customRadio.setTextSize(it)
            }
        }

        (activity as AppCompatActivity).setSupportActionBar(b.toolbar)
        b.toolbar.title = getString(R.string.act_title)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        b.toolbar.setNavigationOnClickListener(ActBackClickListener(this@ActFragment))

        // The radio for the current mode is checked before AutoCallRadioListener is attached, so
        // this initial check does not reach that listener.
        vm.currentMode.let { defaultState ->
            b.stripRadioGroup.check(
                when (defaultState.modeType) {
                    ModeType.DEFAULT -> R.id.auto_call_radio_default
                    ModeType.HISTORY -> R.id.auto_call_radio_history
                    ModeType.RECORDING -> R.id.auto_call_radio_recording
                    ModeType.CUSTOM -> R.id.auto_call_radio_custom
                }
            )

            // Runs before the text watchers are added, so these first setText calls do not write
            // values back into the mode.
            bindCallSettings(defaultState)
        }

        b.stripRadioGroup.setOnCheckedChangeListener(AutoCallRadioListener(this@ActFragment))

        b.voiceBurstsInput.setOnEditorActionListener(editorActionListener)
        b.floorIdleInput.setOnEditorActionListener(editorActionListener)
        b.delayBetweenCallsInput.setOnEditorActionListener(editorActionListener)
        b.floorGrantedInput.setOnEditorActionListener(editorActionListener)
        b.startDelayInput.setOnEditorActionListener(editorActionListener)
        b.emailAfterCallInput.setOnEditorActionListener(editorActionListener)

        b.voiceBurstsInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.voiceBurstsInput
            )
        )
        b.floorIdleInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.floorIdleInput
            )
        )
        b.delayBetweenCallsInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.delayBetweenCallsInput
            )
        )
        b.floorGrantedInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.floorGrantedInput
            )
        )
        b.startDelayInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.startDelayInput
            )
        )
        b.emailAfterCallInput.addTextChangedListener(
            FieldTextWatcher(
                this@ActFragment,
                b.emailAfterCallInput
            )
        )

        b.switcharoo.setOnCheckedChangeListener(AutoCallSwitchListener(this@ActFragment))
        b.startStopButton.setOnClickListener(StartTestClickListener(b.startStopButton, this@ActFragment))

        val groupListObserver = AutoCallViewModel.GroupListObserver.instance
        // These observers are shared objects; the view model is attached whenever it differs, so a
        // later fragment instance replaces the earlier one.
        if (AutoCallViewModel.GroupListObserver.viewModel !== vm) {
            AutoCallViewModel.GroupListObserver.viewModel = vm
        }
        val callStateListener = AutoCallViewModel.CallStateListener.instance
        if (AutoCallViewModel.CallStateListener.viewModel !== vm) {
            AutoCallViewModel.CallStateListener.viewModel = vm
        }

        vm.listUseCase.addCoreListener(groupListObserver)
        vm.listUseCase.addCallManagerListener(callStateListener)
        vm.groupList.observe(viewLifecycleOwner, ActGroupListObserver<Any>(this@ActFragment))

        vm.activeModeLiveData.observe(viewLifecycleOwner, ActModeObserver<Any>(this@ActFragment))
        vm.autoCallState.observe(
            viewLifecycleOwner,
            ActStartStopObserver<Any>(this@ActFragment)
        )

        // The group list is read only while the service is bound; otherwise null is passed and the
        // spinner is left as it is.
        val groupList = if (ESChatServiceConnection.bound)
            ESChatServiceConnection.service?.service?.core?.groups else null
        updateGroupSpinner(groupList)
    }.root

    /**
     * A null list does nothing. Each id is mapped to its position; e.g. ids 7 and 9 give {7→0,
     * 9→1}. An empty list shows a single placeholder entry instead, which the selection listener
     * then ignores. After the adapter is replaced, the mode's group is reselected by id, falling
     * back to position 0.
     */
    fun updateGroupSpinner(groupList: GroupList?) {
        if (null != groupList) {

            // Reindex helper map
            entryIndexMap.clear()

            val entries = ArrayList<GroupList.Entry>()
            groupList.entries?.forEachIndexed { index, entry ->
                entries.add(entry as GroupList.Entry)
                entryIndexMap[entry.id] = index
            }
            if (entries.isEmpty()) {
                val entry = GroupList.Entry().apply { name = getString(R.string.act_no_group_refresh) }
                entries.add(entry)
            }
            spinnerAdapter = SpinnerAdapter(requireContext(), entries)
            b.spinner.adapter = spinnerAdapter
            vm.currentMode.group?.id?.let { groupId ->
                b.spinner.setSelection(
                    entryIndexMap[groupId] ?: DEFAULT_SELECTION
                )
            }

            // The listener is installed only once; later refreshes reuse it because it reads the
            // spinnerAdapter field at call time.
            if (b.spinner.onItemSelectedListener == null) {
                b.spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        selected: View?,
                        selectedPosition: Int,
                        id: Long
                    ) {
                        // The listener reads the current adapter, so later refreshes that replace
                        // the adapter are seen here.
                        if (spinnerAdapter.isEmpty) {
                            return
                        }
                        // The placeholder is detected by comparing the first item's name with the
                        // placeholder string, so any list whose first group has that exact name is
                        // also ignored.
                        if (spinnerAdapter.getItem(0)?.name == getString(R.string.act_no_group_refresh)) {
                            return
                        }
                        val entry = spinnerAdapter.getItem(selectedPosition) ?: return
                        // Stores the chosen entry as the group of the current mode.
                        vm.currentMode.group = entry
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
                }
            }
        }
    }

    /**
     * Applies the given state to every field: texts come from the stored mode for its type, all
     * six layouts are shown or hidden together by the active flag, and the switch is updated.
     * Spinner selection is changed only once the group list has filled entryIndexMap.
     */
    fun bindCallSettings(callSettings: AutoCallTesterState) {
        val modeType = callSettings.modeType
        b.voiceBurstsInput.setInputText(modeType, InputField.VOICE_BURSTS)
        b.floorIdleInput.setInputText(modeType, InputField.FLOOR_IDLE)
        b.delayBetweenCallsInput.setInputText(modeType, InputField.DELAY_BETWEEN_CALLS)
        b.floorGrantedInput.setInputText(modeType, InputField.FLOOR_GRANTED)
        b.startDelayInput.setInputText(modeType, InputField.START_DELAY)
        b.emailAfterCallInput.setInputText(modeType, InputField.EMAIL_AFTER_CALL)

        b.voiceBurstsLayout.setLayoutVisibility(callSettings)
        b.floorIdleLayout.setLayoutVisibility(callSettings)
        b.delayBetweenCallsLayout.setLayoutVisibility(callSettings)
        b.floorGrantedLayout.setLayoutVisibility(callSettings)
        b.startDelayLayout.setLayoutVisibility(callSettings)
        b.emailAfterCallLayout.setLayoutVisibility(callSettings)

        updateAutoCallSwitch(callSettings)

        val groupId = callSettings.group?.id
        if (entryIndexMap.isNotEmpty()) {
            if (null != groupId) {
                b.spinner.setSelection(entryIndexMap[groupId] ?: DEFAULT_SELECTION)
            } else {
                b.spinner.setSelection(DEFAULT_SELECTION)
            }
        }
    }

    /**
     * The shown value comes from the stored mode of the given type, not from the passed state:
     * VOICE_BURSTS shows attempts, FLOOR_IDLE maxAttempts, DELAY_BETWEEN_CALLS timeoutSec,
     * FLOOR_GRANTED intervalSec and START_DELAY priority. EMAIL_AFTER_CALL shows an empty string
     * when the email condition is NONE, otherwise the sessionId. Once the watchers are attached,
     * setText also runs them.
     */
    private fun TextInputEditText.setInputText(type: ModeType, field: InputField) {
        val callSettings = when (type) {
            ModeType.DEFAULT -> vm.defaultMode
            ModeType.HISTORY -> vm.historyMode
            ModeType.RECORDING -> vm.recordingMode
            ModeType.CUSTOM -> vm.customMode
        }
        val value = when (field) {
            InputField.VOICE_BURSTS -> callSettings.attempts
            InputField.FLOOR_IDLE -> callSettings.maxAttempts
            InputField.DELAY_BETWEEN_CALLS -> callSettings.timeoutSec
            InputField.FLOOR_GRANTED -> callSettings.intervalSec
            InputField.START_DELAY -> callSettings.priority
            InputField.EMAIL_AFTER_CALL -> if (callSettings.emailCondition ==
                ESChatCallManager.AutoCallTesterEmailCondition.NONE) "" else callSettings.sessionId
        }.toString()
        setText(value)
    }

    private fun TextInputLayout.setLayoutVisibility(state: AutoCallTesterState) {
        // Visibility is written only when it changes, so repeated binds leave the layout
        // untouched.
        val newVis = if (state.active) View.VISIBLE else View.GONE
        if (visibility != newVis) {
            visibility = newVis
        }
    }

    /**
     * The switch is shown only for a verified state, and only then is its checked flag updated.
     * For example, verified with SPECIFIED_CALL_NUMBER and completed true gives a checked switch;
     * with NONE it is unchecked. An unverified state hides the switch and keeps its last checked
     * value.
     */
    private fun updateAutoCallSwitch(state: AutoCallTesterState) {
        b.switcharoo.apply {
            if (state.verified) {
                isChecked = state.emailCondition ==
                    ESChatCallManager.AutoCallTesterEmailCondition.SPECIFIED_CALL_NUMBER &&
                    state.completed
            }
            visibility = if (state.verified) View.VISIBLE else View.GONE
        }
    }

    /**
     * The layout id 0 passed to ArrayAdapter is never used, because getView inflates the platform
     * simple_spinner_item itself.
     */
    private class SpinnerAdapter(
        context: Context,
        entries: ArrayList<GroupList.Entry>
    ) : ArrayAdapter<GroupList.Entry>(context, 0, entries) {

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The drop-down rows reuse the same view as the closed spinner, so both show the same
            // text.
            return getView(position, convertView, parent)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(context).inflate(
                    android.R.layout.simple_spinner_item,
                    parent,
                    false
                )
            (view.findViewById<View>(android.R.id.text1) as? TextView)?.apply {
                val entry: GroupList.Entry? = getItem(position)
                // For a group named "Ops" with an external alias, the text is "Ops" followed by
                // ContactNameFormatter.aliasPrefix and the alias. An entry without an alias shows
                // only its name, and a missing entry shows an empty string.
                val alias = if (entry?.externalAlias.isNullOrEmpty()) "" else ContactNameFormatter.aliasPrefix +
                    entry?.externalAlias
                text = entry?.let { "${it.getName()}$alias" } ?: ""
            }
            return view
        }
    }

    private class EditorActionListener : TextView.OnEditorActionListener {

        override fun onEditorAction(
            view: TextView?,
            actionId: Int,
            keyEvent: KeyEvent?
        ): Boolean {
            // Pressing Done removes focus from the field. Returning false leaves the action to the
            // view's default handling as well.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                view?.clearFocus()
            }
            return false
        }
    }

    private class FieldTextWatcher(
        private val frag: ActFragment,
        private val view: View
    ) : TextWatcher {

        override fun beforeTextChanged(
            charSequence: CharSequence?,
            i: Int,
            i1: Int,
            i2: Int
        ) {
            // Do nothing
        }

        override fun onTextChanged(
            charSequence: CharSequence?,
            i: Int,
            i1: Int,
            i2: Int
        ) {
            // Do nothing
        }

        /**
         * The email field in CUSTOM mode sets both the email condition and the sessionId. A blank
         * value means NONE with sessionId Int.MAX_VALUE, and "42" means SPECIFIED_CALL_NUMBER with
         * sessionId 42; the switch is then refreshed. For the other fields, a blank value is
         * ignored and the previous setting is kept. In other modes the email field matches no
         * branch below, so nothing is stored.
         */
        override fun afterTextChanged(editable: Editable?) {
            if (view == frag.b.emailAfterCallInput &&
                frag.vm.currentMode.modeType == ModeType.CUSTOM
            ) {
                if (editable.isNullOrBlank()) {
                    frag.vm.currentMode.apply {
                        this.emailCondition = ESChatCallManager.AutoCallTesterEmailCondition.NONE
                        this.sessionId = Int.MAX_VALUE
                    }
                } else {
                    frag.vm.currentMode.apply {
                        this.emailCondition = ESChatCallManager.AutoCallTesterEmailCondition.SPECIFIED_CALL_NUMBER
                        this.sessionId = editable.toString().toInt()
                    }
                }
                frag.updateAutoCallSwitch(frag.vm.currentMode)
            } else if (!editable.isNullOrBlank()) {
                val value = editable.toString().toInt()
                // The view identity decides which setting of vm.currentMode receives the parsed
                // number, in the same pairing setInputText uses for display.
                when (view) {
                    frag.b.voiceBurstsInput -> frag.vm.currentMode.attempts =
                        value
                    frag.b.floorIdleInput -> frag.vm.currentMode.maxAttempts =
                        value
                    frag.b.delayBetweenCallsInput -> frag.vm.currentMode.timeoutSec =
                        value
                    frag.b.floorGrantedInput -> frag.vm.currentMode.intervalSec =
                        value
                    frag.b.startDelayInput -> frag.vm.currentMode.priority =
                        value
                }
            }
        }
    }
}
