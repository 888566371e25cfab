/*
 * Asks the user to consent to personal-information use and records the answer in the
 * activity-scoped InitViewModel. Accept stores true and calls checkStatus. Decline stores false
 * and shows a dialog whose OK button quits the app through PttActivity. Any other clicked view
 * also stores false.
 */
package com.milalia.eptt.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.databinding.DataBindingUtil
import app.ui.binding.ConsentBinding
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.PttActivity
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.android.viewmodel.InitViewModel

class ConsentFragment : BaseFragment(ViewState.ConsentViewState.INSTANCE), View.OnClickListener {

    lateinit var binding: ConsentBinding
    /**
     * activityViewModels returns the activity's instance, so the stored consent and the status
     * check are shared with the activity and its other fragments.
     */
    val initViewModel by activityViewModels<InitViewModel> { eschatViewModelFactory }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate<ConsentBinding>(inflater, R.layout.consent_frag, container, false).apply {
            // Binding to the view lifecycle lets LiveData used in the layout update only while the
            // view exists.
            lifecycleOwner = viewLifecycleOwner
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.consentAcceptButton.setOnClickListener(this)
        binding.consentDeclineButton.setOnClickListener(this)
        // The message is formatted with the app name taken from the library's resources, not this
        // module's.
        binding.personalInformationTv.text = getString(R.string.consent_phone_permissions_msg, getString(com.britetia.csmlib.R.string.app_name))
    }

    fun savePiiConsent(consent: Boolean) {
        initViewModel.setPiiConsent(consent)
    }

    override fun onClick(v: View?) {
        // A null view is ignored and stores no consent.
        v?.let {

            when(v.id) {
                R.id.consent_accept_button -> {
                    savePiiConsent(true)
                    initViewModel.checkStatus()
                }

                R.id.consent_decline_button -> {
                    savePiiConsent(false)
                    // The refusal is saved before the dialog appears, so it is kept even if the
                    // user never presses OK.
                    dialogFactory.showYesDialog(
                            title = getString(R.string.data_usage_consent),
                            body = getString(R.string.data_usage_consent_deny_warning, getString(com.britetia.csmlib.R.string.app_name)),
                            yesLabel = getString(R.string.ok),
                            yesCallback = { (requireActivity() as PttActivity).quitApp() },
                            tag = "PII_DENIED"
                    )
                }

                else -> savePiiConsent(false)
            }
        }
    }

}
