/*
 * Carries one chat message's metadata as a value with read-only fields: identifiers, counters,
 * timestamp, status, text, sender, context state and a participant array. A data class would
 * compare the array by reference, so equals and hashCode are written out. As a result, two
 * instances with equal fields and equal participant contents count as the same key in maps and
 * sets.
 */
package app.chat

import app.base.RecordState
import com.milalia.eptt.core.common.MessageParticipant

/**
 * The warning about an array property is silenced because equals and hashCode below handle
 * messPart by content.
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

    // Equality and hashing consider every field, comparing the message participants by content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // This also returns false for null, so the cast below cannot fail.
        if (javaClass != other?.javaClass) return false

        other as ESChatMessageMetaData

        if (mid != other.mid) return false
        if (opened != other.opened) return false
        if (received != other.received) return false
        if (total != other.total) return false
        if (timestamp != other.timestamp) return false
        if (status != other.status) return false
        if (type != other.type) return false
        if (summary != other.summary) return false
        if (text != other.text) return false
        if (senderUid != other.senderUid) return false
        if (cxtInfo != other.cxtInfo) return false
        // messPart is compared by content, and two null arrays also match.
        if (!messPart.contentEquals(other.messPart)) return false

        return true
    }

    override fun hashCode(): Int {
        // Kept consistent with equals by hashing every field, with the array by its contents.
        var result = mid.hashCode()
        result = 31 * result + opened
        result = 31 * result + received
        result = 31 * result + total
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + status
        result = 31 * result + type
        result = 31 * result + summary.hashCode()
        // A null text contributes 0, which matches equals, where two null texts are equal.
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + senderUid
        result = 31 * result + cxtInfo.hashCode()
        result = 31 * result + messPart.contentHashCode()
        return result
    }
}
