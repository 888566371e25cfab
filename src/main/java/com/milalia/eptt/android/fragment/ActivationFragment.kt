/*
 * Runs the activation screen. The view inflates its layout and wires each control to a listener
 * class that calls back into this fragment. It also observes the activation view model, so button
 * state and service errors reach the view. activateCode clears the old error before it sends the
 * code, so only the newest refusal is shown. The companion helpers give those listener classes the
 * binding, focus-marked labels and colored spans.
 */
package com.milalia.eptt.android.fragment

import android.Manifest
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.activityViewModels
import app.error.text.ErrorTextKt
import app.ui.binding.ContentBindingBase
import app.ui.listeners.ActivationButtonFocusListener
import app.ui.listeners.ActivationClearListener
import app.ui.listeners.ActivationClickListener
import app.ui.listeners.ActivationErrorObserver
import app.ui.listeners.ActivationFocusListener
import app.ui.listeners.ActivationFocusListener2
import app.ui.listeners.ActivationPasteListener
import app.ui.listeners.ActivationProvisionClickListener
import app.ui.listeners.ActivationStateObserver
import app.ui.listeners.CloseFocusListener
import app.ui.listeners.EmailFocusListener
import app.ui.listeners.EmailSupportClickListener
import app.ui.listeners.KeyboardLayoutListener
import app.ui.listeners.ProvisionButtonClickListener
import app.ui.listeners.UnderlineFocusListener
import app.viewmodel.ActivationViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger

/**
 * The activation screen: the user types the activation code the operator gave (or pastes the
 * device id), and the code goes to the service as ConnectionFacade.activateDevice hands it on;
 * the service's refusals come back through the activation view model and are shown on the field.
 * Help shows the instructions, the e-mail button opens support and quit leaves the app.
 */
class ActivationFragment : BaseFragment(ViewState.ActivationViewState.INSTANCE) {

    /**
     * Set in onCreateView, and the listener classes reach it through getBinding. It must not be
     * read before the view exists.
     */
    lateinit var binding: ContentBindingBase
    @JvmField var allowActivation = true
    @JvmField var keyboardListener: KeyboardLayoutListener? = null
    /**
     * Scoped to the activity, so its state outlives a recreated fragment and is shared with the
     * activity's other fragments.
     */
    val activationViewModel: ActivationViewModel by activityViewModels { eschatViewModelFactory }

    /**
     * Keeps the binding whose scroll view the keyboard handling scrolls (ScrollToRunnable).
     */
    class KeyboardLayoutListener(@JvmField val binding: ContentBindingBase)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.activation_frag, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The nested holder keeps the binding. The global layout listener added next gets the
        // fragment itself and runs on every layout pass of the view tree, such as when the
        // keyboard opens or closes.
        keyboardListener = KeyboardLayoutListener(binding)
        view.viewTreeObserver.addOnGlobalLayoutListener(app.ui.listeners.KeyboardLayoutListener(this))
        binding.separatorLabelText.text = getVersionString()

        binding.activationCodeEditText.onFocusChangeListener = ActivationFocusListener(this)
        binding.list2ButtonOne.setOnClickListener(ProvisionButtonClickListener(this))
        binding.list2ButtonOne.onFocusChangeListener = ActivationButtonFocusListener(this, binding.list2ButtonOne)
        binding.activationInfoImage.setOnClickListener(ActivationProvisionClickListener(this))
        binding.activationInfoImage.onFocusChangeListener = ActivationFocusListener2(this)
        binding.footerText.setOnClickListener(ActivationPasteListener(this))
        // A long press clears the field through the clear listener's onClick. It returns true so
        // the press is consumed and no ordinary click follows it.
        binding.footerText.setOnLongClickListener { ActivationClearListener(this).onClick(it); true }
        binding.headerTitleText.onFocusChangeListener = UnderlineFocusListener(this, binding.headerTitleText)
        binding.fab.setOnClickListener(EmailSupportClickListener(this))
        binding.list2Layout.setOnClickListener {
            // Quitting needs confirmation first. The cast requires the host activity to be a
            // PttActivity.
            dialogFactory.showQuitDialog { (requireActivity() as PttActivity).quitApp() }
        }
        // The message label and the sub header exist only in some layouts, so their listeners are
        // set only when the binding has them.
        binding.list3Message?.let { label ->
            binding.list2Layout.onFocusChangeListener = CloseFocusListener(this, label, binding.list3Logo)
        }
        binding.contentSubHeaderText?.let { label ->
            label.onFocusChangeListener = EmailFocusListener(this, label, binding.contentSubHeaderImage)
            label.setOnClickListener(ActivationClickListener(this))
        }

        activationViewModel.enableButton.observe(viewLifecycleOwner, ActivationStateObserver<Any>(this))
        activationViewModel.activationState.observe(viewLifecycleOwner, ActivationErrorObserver<Any>(this))
        // This runs alongside the ActivationErrorObserver registered just above. Each activation
        // event also turns its error code into text on the highlighted field.
        activationViewModel.activationState.observe(viewLifecycleOwner) { event ->
            binding.highlightView.error = ErrorTextKt.getErrorDescription(context, event.error)
        }
    }

    /**
     * Hands the code to the service; the service checks it (Helpers.isStringValidActivationCode)
     * and reports a refusal through the activation view model.
     */
    fun activateCode(code: String) {
        Debugger.i(TAG, "activateCode")
        // Clearing first means an earlier refusal does not stay on screen while the new code is
        // checked.
        binding.highlightView.error = null
        activationViewModel.commonUseCase.activateDevice(code)
    }

    fun requestPhoneStatePermission() {
        permissionFactory.requestPermissionsFromFragment(this, arrayOf(Manifest.permission.READ_PHONE_STATE),
            PHONE_STATE_REQUEST, false, false, false)
    }

    fun hasImei(): Boolean = getImei().isNotEmpty()

    fun getImei(): String = activationViewModel.getDeviceId()

    fun createColoredText(colorRes: Int, text: String, start: Int, end: Int): SpannableString {
        val spannable = SpannableString(text)
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the range uncolored.
        // start and end must lie within the text.
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireContext(), colorRes)), start, end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    companion object {
        private const val TAG = "ACF"
        /**
         * Request code passed to the permission factory for READ_PHONE_STATE. A result handler has
         * to match this value.
         */
        private const val PHONE_STATE_REQUEST = 7
        private const val FOCUS_MARK = "> "

        const val INITIAL_ZERO = 0

        @JvmStatic fun getBinding(fragment: ActivationFragment): ContentBindingBase = fragment.binding

        /**
         * The focused form carries a leading mark; toUnfocusedText takes exactly that mark away,
         * so focus changes never make the label drift.
         */
        @JvmStatic fun toFocusedText(fragment: ActivationFragment, text: String): String =
            if (text.startsWith(FOCUS_MARK)) text else FOCUS_MARK + text

        /**
         * For example, "> Help" gives "Help" and "Help" stays "Help", so calling it twice does no
         * harm.
         */
        @JvmStatic fun toUnfocusedText(fragment: ActivationFragment, text: String): String = text.removePrefix(FOCUS_MARK)

        /**
         * Colors the whole text green through createColoredText, then underlines the same range.
         */
        @JvmStatic fun createGreenSpan(fragment: ActivationFragment, text: String): SpannableString =
            fragment.createColoredText(R.color.true_green, text, 0, text.length).also {
                it.setSpan(UnderlineSpan(), 0, text.length, 0)
            }

        /**
         * Covers the same full range as createGreenSpan but in white and with no underline.
         */
        @JvmStatic fun createWhiteSpan(fragment: ActivationFragment, text: String): SpannableString =
            fragment.createColoredText(R.color.white, text, 0, text.length)
    }
}
