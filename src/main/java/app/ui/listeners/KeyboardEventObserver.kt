/*
 * Reacts to a messaging state only when it is Reset: it focuses the message compose field and asks
 * the input method to show the soft keyboard for it. Every other state is ignored.
 */
package app.ui.listeners

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.Observer
import app.messaging.model.MessagingState
import com.milalia.eptt.android.fragment.MessageComposeFragment
import com.milalia.eptt.jcommon.Debugger

class KeyboardEventObserver(private val fragment: MessageComposeFragment) : Observer<Any> {
    override fun onChanged(o: Any) {
        val state = o as MessagingState
        Debugger.i("MCF", "observeKeyBoardEvent : getting the keyboard event passed in")
        val binding = fragment.composeBinding
        if (state is MessagingState.Reset) {
            binding.edtMessageCompose.run {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // Focus is requested first so that the field is the focused view when the keyboard
                // is asked for.
                requestFocus()
                imm.showSoftInput(this, 0)
            }
        }
    }
}
