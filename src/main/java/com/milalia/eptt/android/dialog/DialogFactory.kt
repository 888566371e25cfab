/*
 * Shows and dismisses dialog fragments, keyed by fragment tag. Callers must set fragmentManager
 * and context first; while either is null, the show methods add nothing. Each show method first
 * dismisses any dialog under the same tag. It then builds a BaseDialog, configured through a
 * Bundle of string keys, or a ContactInfoDialog, and adds it to the fragment manager under that
 * tag. Lookups and dismissals scan only the manager's top-level fragments and match on tag plus
 * DialogFragment type.
 */
package com.milalia.eptt.android.dialog

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.bluebirdcorp.eptt.android.R

class DialogFactory {
    /**
     * Only these tags are swept by dismissAllDialogs. Dialogs shown under other tags, such as
     * "QUIT" or "CONTACT_INFO", stay up. The list is mutable, so callers can add tags.
     */
    val dialogTags : MutableList<String> = mutableListOf(
            "TAG_ALERT_CALL_ALERTING",
            "TAG_ALERT_CALL_BEING_ALERTED",
            "TAG_ALERT_CALL_TERMINATOR_REJECTED_CALL",
            "TAG_ALERT_CALL_TERMINATOR_DID_NOT_ANSWER_CALL",
            "TAG_DELETE_RECENTS_ALL",
            "TAG_DELETE_RECENT_CALL",
            "TAG_CONTACT_ADDED_TO_GROUP",
            "TAG_NO_CONTACTS_SELECTED",
            "TAG_BLOCK_CALL",
            "TAG_END_CALL_DIALOG",
            "TAG_REMOVE_CONTACT",
            "TAG_BLOCK_CONTACT_OR_GROUP",
            "TAG_REMOVE_GROUP",
            "TAG_DELETE_GROUP",
            "TAG_REMOVE_CHANNEL",
            "TAG_DELETE_CHANNEL")

    /**
     * Every show, lookup and dismissal goes through this manager; while it is null, shows and
     * dismissals do nothing and isDialogShowing reports false.
     */
    var fragmentManager: FragmentManager? = null
    /**
     * Used for string resources and as the gate for showing anything; while it is null, no dialog
     * is built.
     */
    var context: Context? = null

    /**
     * BaseDialog receives the listeners in yes, no, cancel order, and null button texts are stored
     * as null Bundle entries.
     */
    fun showYesNoCancelDialog(
            title: String? = null,
            message: String,
            yesText: String? = null,
            yesListener: () -> Unit = {},
            noText: String? = null,
            noListener: () -> Unit = {},
            tag: String,
            cancelable: Boolean = true,
            cancelListener: () -> Unit = {}
    ) {
        // Dismissing first means a repeated call with the same tag replaces the old dialog instead
        // of stacking two fragments under one tag.
        dismissDialog(tag)
        context?.let {
            val dialog = BaseDialog(yesListener, noListener, cancelListener)
            val arguments = Bundle()
            arguments.putString("TITLE", title)
            arguments.putString("MESSAGE", message)
            arguments.putString("YES_BUTTON", yesText)

            arguments.putString("NO_BUTTON", noText)
            arguments.putInt("ICON_RESID", -1)
            dialog.arguments = arguments
            dialog.isCancelable = cancelable
            fragmentManager?.let {
                // commit() only schedules the transaction, so isDialogShowing called right
                // afterwards can still return false for this tag.
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }

    /**
     * Unlike the other dialogs, this one takes its data through the constructor rather than a
     * Bundle.
     */
    fun showContactInfoDialog(
            contactId: Int,
            groups: ArrayList<ArrayList<String>>? = null,
            tag: String = "CONTACT_INFO"
    ) {
        dismissDialog(tag)
        context?.let {
            val dialog = ContactInfoDialog(contactId, groups)
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }

    /**
     * The non-local return inside the inline forEach stops at the first match; fragments nested as
     * child fragments are not searched.
     */
    fun isDialogShowing(tag: String): Boolean {
        fragmentManager?.fragments?.forEach {
            findDialogFragment(it, tag)?.run { return true }
        }
        return false
    }

    /**
     * isAssignableFrom accepts subclasses of DialogFragment, such as BaseDialog; a null fragment
     * or a tag mismatch yields null.
     */
    fun findDialogFragment(fragment: Fragment?, tag: String): DialogFragment? {
        return if (fragment != null && fragment.tag == tag && DialogFragment::class.java.isAssignableFrom(fragment.javaClass)) {
            fragment as DialogFragment
        } else null
    }

    /**
     * Tags in the list with no matching dialog are skipped quietly, because dismissDialog finds
     * nothing for them.
     */
    fun dismissAllDialogs() {
        for(dialogTag in dialogTags){
            dismissDialog(dialogTag)
        }
    }

    /**
     * Every matching fragment is dismissed, not just the first, so duplicates under one tag are
     * all removed.
     */
    fun dismissDialog(tag: String) {
        fragmentManager?.let {
            it.fragments?.forEach {
                findDialogFragment(it, tag)?.let {
                    // Once state is saved, a plain dismiss() throws IllegalStateException, so the
                    // state-loss variant is used instead.
                    if (it.isStateSaved)
                        it.dismissAllowingStateLoss()
                    else
                        it.dismiss()
                }
            }
        }
    }

    /**
     * Passing no tags does nothing.
     */
    fun dismissDialogs(vararg tags: String) {
        tags.forEach {
            dismissDialog(it)
        }
    }

    /**
     * Dismisses the dialog under tag if one is showing, and tells whether there was one.
     */
    fun dismissIfNeeded(tag: String): Boolean {
        val showing = isDialogShowing(tag)
        if (showing) {
            dismissDialog(tag)
        }
        return showing
    }

    fun showNoContactsSelectedDialog() {
        // showNoOpDialog dismisses the same tag again before showing, so this call only repeats
        // that step.
        dismissDialog("TAG_NO_CONTACTS_SELECTED")
        context?.let {
            showNoOpDialog(
                    it.getString(R.string.no_selected_contacts),
                    it.getString(R.string.contact_selection_desc),
                    "TAG_NO_CONTACTS_SELECTED"
            )
        }
    }

    /**
     * isCancelable is never set here, so the fragment keeps its default. The "QUIT" tag is not in
     * dialogTags.
     */
    fun showQuitDialog(yesListener: () -> Unit = {}) {
        val tag = "QUIT"
        dismissDialog(tag)
        context?.let {
            // The app name fills the title's format argument and both of the message's format
            // arguments.
            val quitTitle = it.getString(R.string.quit, it.getString(com.britetia.csmlib.R.string.app_name))
            val quitMessage = it.getString(
                    R.string.quit_warning,
                    it.getString(com.britetia.csmlib.R.string.app_name),
                    it.getString(com.britetia.csmlib.R.string.app_name)
            )
            val yesText = it.getString(R.string.ok)
            val noText = it.getString(R.string.cancel)
            // Only the yes slot does anything; the no button and cancelling run empty lambdas.
            val dialog = BaseDialog({ yesListener() }, {}, {})
            val arguments = Bundle()
            arguments.putString("TITLE", quitTitle)
            arguments.putString("MESSAGE", quitMessage)
            arguments.putString("YES_BUTTON", yesText)
            arguments.putString("NO_BUTTON", noText)
            arguments.putInt("ICON_RESID", -1)
            dialog.arguments = arguments
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }

    /**
     * Single-button dialog: NO_BUTTON is null and cancelling runs nothing. isCancelable keeps its
     * default.
     */
    fun showYesDialog(
            title: String? = null,
            body: String,
            yesLabel: String? = null,
            yesCallback: () -> Unit = {},
            tag: String
    ) {
        dismissDialog(tag)
        context?.let {
            val dialog = BaseDialog({ yesCallback() }, {}, {})
            val arguments = Bundle()
            arguments.putString("TITLE", title)
            arguments.putString("MESSAGE", body)
            arguments.putString("YES_BUTTON", yesLabel)
            arguments.putString("NO_BUTTON", null)
            arguments.putInt("ICON_RESID", -1)
            dialog.arguments = arguments
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }

    fun showYesCancelDialogWithDefaults(
            title: String? = null,
            message: String,
            positiveText: String? = null,
            positiveAction: () -> Unit = {},
            negativeAction: () -> Unit = {},
            tag: String,
            cancelable: Boolean = true
    ) {
        dismissDialog(tag)
        context?.let {
            // The same negativeAction runs both on an explicit cancel (index 1) and through the
            // cancel slot; the no slot is empty since NO_BUTTON is null.
            val dialog = BaseDialog(
                    ButtonListener(
                            0,
                            this,
                            title,
                            message,
                            positiveText,
                            positiveAction,
                            negativeAction, tag,
                            cancelable
                    ),
                    {},
                    ButtonListener(
                            1,
                            this,
                            title,
                            message,
                            positiveText,
                            positiveAction,
                            negativeAction,
                            tag,
                            cancelable
                    )
            )
            val arguments = Bundle()
            arguments.putString("TITLE", title)
            arguments.putString("MESSAGE", message)
            arguments.putString("YES_BUTTON", positiveText)
            arguments.putString("NO_BUTTON", null)
            arguments.putInt("ICON_RESID", -1)
            dialog.arguments = arguments
            // This applies to back-press and outside-touch dismissal; the negativeAction wired
            // above runs through the cancel slot.
            dialog.isCancelable = cancelable
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }


    /**
     * The default noText is read from context when the call is made; if context is null, the body
     * returns before using it anyway.
     */
    fun showNoOpDialog(title: String?, message: String, tag: String, noText: String? = context?.getString(R.string.cancel)) {
        dismissDialog(tag)
        context?.let {
            // Every button and cancel action is an empty lambda, so the dialog only informs the
            // user.
            val dialog = BaseDialog({}, {}, {})
            val arguments = Bundle()
            arguments.putString("TITLE", title)
            arguments.putString("MESSAGE", message)
            arguments.putString("YES_BUTTON", null)
            arguments.putString("NO_BUTTON", noText)
            arguments.putInt("ICON_RESID", -1)
            dialog.arguments = arguments
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }

    /**
     * Both button texts are null, and only this builder sets IS_PROGRESS. The modal flag goes only
     * into the Bundle; isCancelable is not set here.
     */
    fun showProgressDialog(title: String?, message: String, modal: Boolean, tag: String) {
        dismissDialog(tag)

        context?.let {
            val dialog = BaseDialog({}, {}, {})
            val arguments = Bundle()
            arguments.putString("TITLE", title)
            arguments.putString("MESSAGE", message)
            arguments.putString("YES_BUTTON", null)
            arguments.putString("NO_BUTTON", null)
            arguments.putInt("ICON_RESID", -1)
            arguments.putBoolean("IS_MODAL", modal)
            arguments.putBoolean("IS_PROGRESS", true)
            dialog.arguments = arguments
            fragmentManager?.let {
                it.beginTransaction().add(dialog, tag).commit()
            }
        }
    }
}
