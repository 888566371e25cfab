package app.chat

import app.base.RecordState
import com.milalia.eptt.core.common.MessageParticipant

/**
 * Suppressed because messPart is an array; equals and hashCode below compare its contents instead
 * of its reference.
 */
@Suppress("ArrayInDataClass")
data class ESChatMessageMetaData(
    val mid: Long,
    val opened: Int,
    val received: Int,
    val total: Int,
    val timestamp: Long,
    val status: Int,
    val type: Int,
    val summary: String,
    val text: String?,
    val senderUid: Int,
    val cxtInfo: RecordState,
    val messPart: Array<MessageParticipant>?
) {

    // Equality and hashing consider only the message participants
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ESChatMessageMetaData

        // Only messPart is compared. Two records with different mid, text or status are equal when
        // their participant arrays match, and two null arrays also match.
        if (!messPart.contentEquals(other.messPart)) return false

        return true
    }

    override fun hashCode(): Int {
        // Kept consistent with equals by hashing the array contents only.
        return messPart.contentHashCode()
    }
}
