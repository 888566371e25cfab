/*
 * Starts or stops the auto call tester from its start button, using the button's selected state as
 * the running flag. A start needs defined target entries and a group in the view model's current
 * mode. The mode values go into the core call manager's auto call config, and a target set task
 * and then a starter task are enqueued on its scheduler. Stopping, or a start that cannot go on,
 * resets the auto call through the view model.
 */
package app.ui.listeners

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatButton
import com.bluebirdcorp.eptt.android.R
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.fragment.ActFragment
import com.milalia.eptt.core.common.AutoCallTesterConfig
import com.milalia.eptt.jcommon.Debugger
import app.call.adhoc.AutoCallStarter
import app.call.adhoc.AutoCallTargetSet
import app.call.adhoc.CallManager
import app.viewmodel.AutoCallViewModel

class StartTestClickListener(private val testBtnStart: AppCompatButton, private val fragment: ActFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // With no target entries the user is told to define a target group and the button is
        // forced back to unselected.
        if (fragment.entryIndexMap.isEmpty()) {
            fragment.showMessage(fragment.resources.getString(R.string.act_define_target_group))
            testBtnStart.isSelected = false
            return
        }
        // Clear & Hide current keyboard
        fragment.requireActivity().run {
            this.currentFocus?.run {
                clearFocus()
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
        }
        // Selected means a test is running. This branch stops it, and the flip at the end leaves
        // the button unselected, showing Start.
        if (testBtnStart.isSelected) {
            AutoCallViewModel.resetAutoCall(fragment.vm)
            testBtnStart.text = fragment.getString(R.string.act_start)
        } else {
            val vm = fragment.vm
            val mode = vm.currentMode

            mode.group?.let { group ->
                val autoCallTesterConfig = AutoCallTesterConfig().apply {
                    // The pairing of mode fields to config fields is fixed here. For example,
                    // startupDelay takes mode.priority and interBurstDelay takes mode.maxAttempts.
                    this.startupDelay = mode.priority
                    this.burstsPerCall = mode.attempts
                    this.interCallTimeout = mode.timeoutSec
                    this.recordTimeout = mode.intervalSec
                    this.interBurstDelay = mode.maxAttempts
                }

                // Push the tester parameters to the core call manager
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let { core ->
                        (core.callManager.core as CallManager).autoCall.config.apply {
                            burstsPerCall = autoCallTesterConfig.burstsPerCall
                            interBurstDelay = autoCallTesterConfig.interBurstDelay
                            interCallTimeout = autoCallTesterConfig.interCallTimeout
                            recordTimeout = autoCallTesterConfig.recordTimeout
                            startupDelay = autoCallTesterConfig.startupDelay
                        }
                    }
                }
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.let { core ->
                        val coreCallManager = core.callManager.core as CallManager
                        coreCallManager.scheduler.enqueue(AutoCallTargetSet(coreCallManager, group))
                    }
                }
                // The email condition and session id are set on the service-side call manager, not
                // on the core CallManager.
                if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.callManager?.run {
                        autoCallTesterCondition = mode.emailCondition
                        autoCallTesterCallNumber = mode.sessionId
                    }
                }

                // This only logs the view model's config. A null config resets the auto call, but
                // the start steps below still run.
                val testerConfig = vm.getAutoCallConfig()
                if (testerConfig != null) {
                    Debugger.i("ACTVM", "logTesterParams: startupDelay=${testerConfig.startupDelay}")
                    Debugger.i("ACTVM", "logTesterParams: burstsPerCall=${testerConfig.burstsPerCall}")
                    Debugger.i("ACTVM", "logTesterParams: interCallTimeout=${testerConfig.interCallTimeout}")
                    Debugger.i("ACTVM", "logTesterParams: recordTimeout=${testerConfig.recordTimeout}")
                    Debugger.i("ACTVM", "logTesterParams: interBurstDelay=${testerConfig.interBurstDelay}")
                    Debugger.i("ACTVM", "logTesterParams: emailCondition=${mode.emailCondition}")
                    Debugger.i("ACTVM", "logTesterParams: emailAfterCallNum=${mode.sessionId}")
                } else {
                    Debugger.i("ACTVM", "logTesterParams: core config is null")
                    AutoCallViewModel.resetAutoCall(vm)
                }

                // started is Unit only when the service is bound and the core and call manager are
                // present. The call count is zeroed before the starter task is enqueued.
                val started = if (ESChatServiceConnection.bound) {
                    ESChatServiceConnection.service?.service?.core?.callManager?.let { callManager ->
                        callManager.autoCallTesterCallCount = 0
                        val coreCallManager = callManager.core as CallManager
                        coreCallManager.scheduler.enqueue(AutoCallStarter(coreCallManager))
                        Unit
                    }
                } else null
                // If no call manager can be reached, the test is reset and the method returns
                // before the text or selected state change, so the button still shows Start.
                if (started == null) {
                    Debugger.i("ACTVM", "startTest: no selected group")
                    AutoCallViewModel.resetAutoCall(vm)
                    return
                }
            } ?: run {
                Debugger.i("ACTVM", "startTest: no selected group")
                AutoCallViewModel.resetAutoCall(vm)
                return
            }
            testBtnStart.text = fragment.getString(R.string.act_stop)
        }
        // Reached only after a stop or a successful start, so selected keeps matching whether a
        // test is running.
        testBtnStart.isSelected = !testBtnStart.isSelected
    }
}
