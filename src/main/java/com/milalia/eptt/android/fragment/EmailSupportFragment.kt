/*
 * Builds the support e-mail form and hooks its toolbar, send button and address field to listener
 * classes that call back into it. The address can come from the account picker. Focus on the field
 * asks for the accounts permission, a grant launches the picker, and onActivityResult writes the
 * chosen account name into the field. Whether a click sends or only warns is decided at click time
 * from the trimmed address.
 */
package com.milalia.eptt.android.fragment

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.viewModels
import app.ui.binding.EmailComposeBinding
import app.ui.listeners.EmailFocusPermissionListener
import app.ui.listeners.EmailSupportBackListener
import app.ui.listeners.EmailSupportFocusListener
import app.ui.listeners.EmailSupportTextWatcher
import app.viewmodel.UseCaseViewModel
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.di.base.BaseFragment
import com.milalia.eptt.android.viewState.ViewState
import com.milalia.eptt.jcommon.Debugger
import unnamed.EmailSendClickListener

/**
 * Support e-mail form: the user's address (picked from the device accounts), a phone number and a
 * message. Send uploads the message with the debug report through the view model's use case; an
 * empty address is refused with a toast.
 */
class EmailSupportFragment : BaseFragment(ViewState.EmailSupportViewState.INSTANCE) {

    /**
     * Set in onCreateView. The listener classes read the fields through it.
     */
    lateinit var binding: EmailComposeBinding

    // Read by the send listener, which takes the view model through the lazy holder.
    @JvmField
    val viewModel: Lazy<UseCaseViewModel> = viewModels { eschatViewModelFactory }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.email_support_frag, container, false)

        (activity as AppCompatActivity).setSupportActionBar(binding.toolbar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The up arrow enabled above gives this listener an icon to receive taps. The casts above
        // require an AppCompatActivity host.
        binding.toolbar.setNavigationOnClickListener(EmailSupportBackListener(this))

        binding.imageView.onFocusChangeListener = EmailSupportFocusListener(this)
        // The kind is chosen on each click, so text typed after the view was built is taken into
        // account.
        binding.imageView.setOnClickListener { view ->
            // Kind 1 only tells the user to enter an address; kind 0 sends.
            EmailSendClickListener(if (isEmailEmpty()) 1 else 0, this).onClick(view)
        }
        binding.inputOne.onFocusChangeListener = EmailFocusPermissionListener(this)
        binding.inputOne.addTextChangedListener(EmailSupportTextWatcher(this))

        return binding.root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing leaves the options menu empty while this form is shown.
        menu.clear()
    }

    /**
     * Whitespace alone counts as empty, so "  " is refused just like "".
     */
    fun isEmailEmpty(): Boolean = binding.inputOne.text.toString().trim().isEmpty()

    /**
     * Lets the user pick the address from the accounts on the device; the choice lands in
     * onActivityResult.
     */
    fun launchAccountPicker() {
        Debugger.i(TAG, "launchAccountPicker")
        // All nulls mean no preselected account, no filter on accounts or account types, and the
        // picker's default texts.
        val intent = AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null)
        try {
            startActivityForResult(intent, REQUEST_ACCOUNT)
        } catch (e: Exception) {
            // A missing picker is only logged. The field stays empty and the user can still type
            // an address.
            Debugger.w(TAG, "no account picker $e")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a different request code leaves the field as it was typed. A
        // result without an account name also changes nothing.
        if (requestCode == REQUEST_ACCOUNT && resultCode == Activity.RESULT_OK) {
            data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.let {
                binding.inputOne.setText(it)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 10 is the accounts permission asked for by the address field's focus listener.
        if (requestCode == 10 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            launchAccountPicker()
        }
    }

    companion object {
        private const val TAG = "ESF"
        private const val REQUEST_ACCOUNT = 11
    }
}
