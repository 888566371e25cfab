/*
 * Orders calls for the receive-priority manager in one of two modes chosen by kind. Kind 0 sorts
 * by the manager's priority score, highest first. Kind 1 sorts by the start time recorded in the
 * manager's startTimes map under each callId, earliest first. Channel names are looked up only for
 * debug logging.
 */
package com.milalia.eptt.android.domain.channels

import app.audio.routing.CallItem
import com.milalia.eptt.jcommon.Debugger

class RxPriorityComparator(
    val kind: Int,
    val manager: ChannelListUseCase.RxPriorityManager,
) : Comparator<CallItem> {
    override fun compare(call1: CallItem, call2: CallItem): Int {
        return when (kind) {
            // Example: scores of 5 for call1 and 9 for call2 compare 9 to 5, a positive result, so
            // call2 sorts first.
            0 -> {
                val builder = StringBuilder()
                    .append("Comparing by score ")
                    .append(
                        manager.outer.getChannelForCall(call1)?.name,
                    )
                    .append(',')
                    .append(
                        manager.outer.getChannelForCall(call2)?.name,
                    )
                Debugger.s("CHLUC.RXPM", builder.toString())
                // Reversed for descending
                manager.priorityScore(call2).compareTo(manager.priorityScore(call1))
            }
            1 -> {
                // Every branch below overwrites this 1. A missing start time on either side gives
                // 0, so that call compares equal.
                var result = 1 // call1 started after call2
                val startTime1 = manager.startTimes[call1.callId]
                if (startTime1 != null) {
                    val startTime2 = manager.startTimes[call2.callId]
                    result = if (startTime2 != null) {
                        // Example: start times of 100 and 250 give -1, so call1 comes first; 250
                        // and 100 give 1.
                        if (startTime1 < startTime2) {
                            -1 // call1 started before call2
                        } else {
                            if (startTime1 == startTime2) 0 else 1
                        }
                    } else {
                        0 // no start time for call2
                    }
                } else {
                    result = 0 // no start time for call1
                }
                Debugger.s(
                    "CHLUC.RXPM",
                    "Comparing by time: result=$result {${
                        manager.outer.getChannelForCall(
                            call1,
                        )?.name
                    }[call:i=${call1.callId},t=${manager.startTimes[call1.callId]}],${
                        manager.outer.getChannelForCall(
                            call2,
                        )?.name
                    }[call:i=${call2.callId},t=${manager.startTimes[call2.callId]}]}",
                )
                result
            }
            else -> {
                // Any kind other than 0 or 1 throws on the first comparison.
                val exception = NullPointerException()
                throw exception
            }
        }
    }
}
