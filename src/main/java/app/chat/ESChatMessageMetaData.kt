package app.chat

import app.base.RecordState
import com.milalia.eptt.core.common.MessageParticipant

/**
 * Suppressed because messPart is an array; equals and hashCode below compare its contents instead
 * of its reference.
 */
@Suppress("ArrayInDataClass")
data class ESChatMessageMetaData(
    @JvmField val mid: Long,
    @JvmField val opened: Int,
    @JvmField val received: Int,
    @JvmField val total: Int,
    @JvmField val timestamp: Long,
    @JvmField val status: Int,
    @JvmField val type: Int,
    @JvmField val summary: String,
    @JvmField val text: String?,
    @JvmField val senderUid: Int,
    @JvmField val cxtInfo: RecordState,
    @JvmField val messPart: Array<MessageParticipant>?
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
