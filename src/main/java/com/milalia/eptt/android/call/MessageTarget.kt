package com.milalia.eptt.android.call

import com.milalia.eptt.core.common.Participant

/**
 * Whom the "send message" action of an ended call writes to: the call's other participants for a
 * private or ad hoc call, or the group for a group call. The other value is null.
 */
class MessageTarget(val participants: Array<Participant>?, val groupId: Int?)
