/*
 * Shows a dialog describing one contact, found by uid in the contact list of the bound service.
 * onCreateDialog inflates a layout and builds one styled text block from the entry's fields, with
 * tappable phone and email links. It then appends any label/value rows the caller passed in. When
 * no entry is found, the text is only the unknown string. The uid and extra rows live in the
 * fragment arguments and are read back through getters on every access, so the dialog must be
 * created with the two-parameter constructor. Tapping the OK button or the area around the content
 * dismisses it.
 */
package com.milalia.eptt.android.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import app.call.ui.DialerLinkSpan
import app.call.ui.EmailLinkSpan
import app.drawer.dsl.ViewUtils.bold
import app.drawer.dsl.ViewUtils.colorFragmentText
import app.drawer.dsl.ViewUtils.gray
import app.drawer.dsl.ViewUtils.highLight
import app.drawer.dsl.ViewUtils.span
import app.drawer.dsl.ViewUtils.white

import com.bluebirdcorp.eptt.android.R
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.ContactListUseCase
import com.milalia.eptt.core.common.ContactList
import com.milalia.eptt.jcommon.lists.ListHelper

import java.util.ArrayList
import java.util.Locale

/**
 * The framework recreates the fragment through this no-arg constructor, and the saved arguments
 * bundle is restored with it; a dialog built only with this constructor has no arguments, so the
 * uid and extraRows getters would throw.
 */
class ContactInfoDialog() : DialogFragment() {

    // Kept in the arguments, so the system can recreate the dialog (after a rotation, say).
    constructor(uid: Int, extraRows: ArrayList<ArrayList<String>>?) : this() {
        // The keys "UID" and "EXTRA_ROWS" must match the ones the getters below read.
        arguments = Bundle().apply {
            putInt("UID", uid)
            putSerializable("EXTRA_ROWS", extraRows)
        }
    }

    /**
     * Read from the bundle on each access and never cached; requireArguments throws an
     * IllegalStateException when no bundle was set.
     */
    private val uid: Int
        get() = requireArguments().getInt("UID")

    /**
     * The cast is unchecked, so the getter returns whatever the constructor stored; a null list
     * stays null.
     */
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private val extraRows: ArrayList<ArrayList<String>>?
        get() = requireArguments().getSerializable("EXTRA_ROWS") as ArrayList<ArrayList<String>>?

    class ButtonClickListener internal constructor(kind: Int, ref: Any) : View.OnClickListener {
        // The kind selects the action; kinds 0 and 1 both dismiss.
        private var kind: Int = 0
        private var ref: Any? = null

        init {
            this.kind = kind
            this.ref = ref
        }

        // For kinds 0 and 1, ref must be a ContactInfoDialog or the cast throws.
        override fun onClick(v: View) {
            when (kind) {
                0, 1 -> (ref as ContactInfoDialog).dismiss()
                else -> throw NullPointerException()
            }
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = layoutInflater

        // Inflated with no parent because the AlertDialog supplies the container, hence the
        // InflateParams suppression.
        val dialogView = inflater.inflate(R.layout.dialog_contact_info, null)
        // The root is the outer area treated as "outside"; the content is the inner panel that
        // holds the text.
        val root = dialogView.findViewById<ViewGroup>(R.id.diag_contact_info_root)!!
        val content = dialogView.findViewById<ViewGroup>(R.id.diag_contact_info_child)!!
        val button = dialogView.findViewById<Button>(R.id.okay)!!
        val info = dialogView.findViewById<TextView>(com.britetia.csmlib.R.id.info)!!

        // fill returns null when the service is not bound; the entry is then null and the text
        // falls back to the unknown string.
        val contactEntry = fill()?.getEntryByUid(uid)
        // TextUtils.concat keeps the spans of each piece. Each row is a gray bold label, a colored
        // value and a newline.
        info.text = if (contactEntry != null) {
            TextUtils.concat(buildContactSpannable(R.string.contact_info_username),
                    white(span(contactEntry.username)),
                    "\n",
                    buildContactSpannable(R.string.contact_info_name),
                    colorFragmentText(this, R.color.eschat_green,
                            span("${contactEntry.firstName?.let { "$it " } ?: ""}${contactEntry.lastName ?: ""}")),
                    "\n",
                    buildContactSpannable(R.string.contact_info_phone_number),
                    ListHelper.isValidNumber(contactEntry.phoneNumber).let {
                        // Only a number that ListHelper accepts gets a dialer link; any other
                        // number shows n/a with no link.
                        if (it) {
                            // The fallback chain is the formatted number, then the raw number,
                            // then the unknown string. For example, formatPhone returns null for a
                            // number the library cannot parse, so the raw number is shown.
                            highLight(span(formatPhone(contactEntry.phoneNumber, contactEntry.countryCode) ?: contactEntry.phoneNumber ?: getString(R.string.unknown))).apply {
                                // The span covers the whole value, from 0 to length, so a tap
                                // anywhere on the number reaches DialerLinkSpan, which is given
                                // the dialog and the highlighted text.
                                setSpan(DialerLinkSpan(this@ContactInfoDialog, this), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        } else {
                            highLight(span(getString(R.string.na)))
                        }
                    },
                    "\n",
                    buildContactSpannable(R.string.contact_info_networktype),
                    white(span(if (contactEntry.networkType == 0) getString(com.britetia.csmlib.R.string.app_name) else com.milalia.eptt.core.common.List.NetworkType.getName(contactEntry.networkType))),
                    "\n",
                    contactEntry.networkDisplayName?.let {
                        // A missing value yields an empty string both for the row and for its
                        // newline, so it leaves no blank line.
                        TextUtils.concat(buildContactSpannable(R.string.contact_info_network_display_name),
                                white(span(it)))
                    } ?: "",
                    if (contactEntry.networkDisplayName != null) "\n" else "",
                    contactEntry.externalAlias?.let {
                        TextUtils.concat(buildContactSpannable(R.string.contact_info_network_display_name),
                                white(span(it)))
                    } ?: "",
                    if (contactEntry.externalAlias != null) "\n" else "",
                    contactEntry.emailAddress?.let {
                        // Built like the other optional rows, with an EmailLinkSpan covering the
                        // whole address.
                        TextUtils.concat(buildContactSpannable(R.string.contact_info_email_address),
                                highLight(span(it)).apply {
                                    setSpan(EmailLinkSpan(this@ContactInfoDialog, this), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                })
                    } ?: "",
                    if (contactEntry.emailAddress != null) "\n" else "",
                    buildContactSpannable(R.string.contact_info_customer),
                    white(span(contactEntry.customer)),
                    "\n",
                    buildContactSpannable(R.string.contact_info_department),
                    colorFragmentText(this, R.color.eschat_gold, span(
                            fill()?.let { contactList ->
                                contactList.departmentList?.departments?.find { department ->
                                    contactList.getEntriesUnderDepartment(department.dId)?.filter {
                                        // The department shown is the first one whose entries
                                        // include an entry with the same id; if none matches or
                                        // any list is null, n/a is shown.
                                        it.id == contactEntry.id
                                    }?.isNotEmpty() == true
                                }?.name
                            } ?: getString(R.string.na))),
                    "\n",
                    "\n",
                    contactEntry.hasPresence.let {
                        // When hasPresence is false the presence row is empty, but the newline
                        // after it is still added.
                        if (it) {
                            TextUtils.concat(buildContactSpannable(R.string.contact_info_presence),
                                    white(span(getString(getPresenceNameResId(contactEntry.presence)))))
                        } else ""
                    },
                    "\n",
                    buildContactSpannable(R.string.contact_info_blocked),
                    white(span(booleanText(contactEntry.blocked))),
                    "\n",
                    "\n",
                    buildContactSpannable(R.string.contact_info_receive_messages),
                    white(span(booleanText(contactEntry.rxMessages))),
                    "\n",
                    buildContactSpannable(R.string.contact_info_reports_location),
                    white(span(booleanText(contactEntry.hasLocation))),
                    "\n",
                    buildContactSpannable(R.string.contact_info_receive_alert_calls),
                    white(span(booleanText(contactEntry.rxAlertCalls))),
                    "\n",
                    buildContactSpannable(R.string.contact_info_receive_barge_calls),
                    white(span(booleanText(contactEntry.rxBargeCalls))),
                    "\n",
                    buildContactSpannable(R.string.contact_info_receive_multi_adhoc_calls),
                    white(span(booleanText(contactEntry.rxMultiAdhocCalls)))).let {
                        // The extra rows come after a blank line. Each row adds a newline, then
                        // its label and value with no separator between them. Each inner list
                        // needs at least two elements, and any further elements are ignored. For
                        // example, [["Zone","North"]] appends a blank line, then "Zone" in gray
                        // bold followed by "North" in white.
                        if (!extraRows.isNullOrEmpty()) {
                            var appendable = it
                            run {
                                appendable = TextUtils.concat(appendable, "\n")
                                extraRows?.forEach {
                                    appendable = TextUtils.concat(appendable,
                                            "\n",
                                            gray(bold(span(it[0]))),
                                            white(span(it[1])))
                                }
                            }
                            appendable
                        } else it
                    }
        } else getString(R.string.unknown)

        // Kind 0 is the OK button and kind 1 is the surrounding root; both dismiss.
        button.setOnClickListener(ButtonClickListener(0, this))
        root.setOnClickListener(ButtonClickListener(1, this))
        // Setting even a null listener marks the content as clickable, so taps inside it are
        // consumed and do not reach the root's dismiss listener.
        content.setOnClickListener(null)
        // Without LinkMovementMethod the TextView would not pass taps to the dialer and email
        // ClickableSpans.
        info.movementMethod = LinkMovementMethod.getInstance()
        builder.setView(dialogView)
        return builder.create()
    }

    /**
     * Returning null keeps the view set in onCreateDialog. This hook only clears the window
     * background so that just the inflated layout is drawn.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return null
    }

    /**
     * Maps presence codes 0 to 8 to labels; any other code maps to the unknown presence label.
     */
    private fun getPresenceNameResId(presence: Int) = when (presence) {
        0 -> R.string.presence_unavailable
        1 -> R.string.presence_available
        2 -> R.string.presence_in_call
        3 -> R.string.presence_dnd
        4 -> R.string.presence_not_responding
        5 -> R.string.presence_silent
        6 -> R.string.presence_urgent_comm_only
        7 -> R.string.presence_circuit_call
        8 -> R.string.presence_signed_out
        else -> R.string.presence_unknown
    }

    /**
     * Follows the chain from the service connection to its core's contacts. The result is null
     * when the service is not bound or when any link in that chain is null.
     */
    private fun fill(): ContactList? {
        // A divider entry, an empty list and the default filter are set up but not used
        val node = ContactList.Entry().apply {
            username = "--DIVIDER"
            id = -1
        }
        val list = ArrayList<ContactList.Entry>()
        val filterType = ContactListUseCase.FilterType.ALL_CONTACTS
        return if (ESChatServiceConnection.bound) {
            ESChatServiceConnection.service?.service?.core?.contacts
        } else null
    }

    /**
     * Supplies the true/false text for every yes/no row, such as blocked and receive messages.
     */
    fun booleanText(enabled: Boolean): String = (requireContext().resources.getText(if (enabled) R.string.trueString else R.string.falseString).toString())

    /**
     * The shared style for every row label: the resource string in gray bold.
     */
    private fun buildContactSpannable(resId: Int): SpannableString = gray(bold(span(getString(resId))))

    // Formats nationally when the SIM is from the number's region, otherwise for calling from the SIM's region
    private fun formatPhone(number: String, region: String): String? {
        // Numbers that ListHelper rejects are turned away before the library parses them.
        if (!ListHelper.isValidNumber(number)) {
            return null
        }
        val phoneUtil = PhoneNumberUtil.getInstance()
        // The region is the default for numbers written without a leading plus and country code. A
        // number the library can't parse is shown as it is.
        val phoneNumber = try {
            phoneUtil.parse(number, region)
        } catch (e: NumberParseException) {
            return null
        }
        // A number that parses but is not valid in its numbering plan also returns null, so the
        // caller shows the raw number.
        if (!phoneUtil.isValidNumber(phoneNumber)) {
            return null
        }

        // "phone" is the value of Context.TELEPHONY_SERVICE.
        val service = requireActivity().getSystemService("phone") as TelephonyManager
        val simCountry = service.simCountryIso
        val country = simCountry.uppercase(Locale.getDefault())
        // The match ignores case. For example, region "US" with SIM country "us" gives the
        // national format; any other SIM country gives the number as dialed from that country,
        // with its international prefix.
        return if (country.equals(region, ignoreCase = true)) {
            phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL)
        } else {
            phoneUtil.formatOutOfCountryCallingNumber(phoneNumber, country)
        }
    }
}
