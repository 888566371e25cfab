package app.call

import app.audio.routing.DebugReport
import app.map.context.MapUseCaseHolder
import com.milalia.eptt.android.ESChatServiceConnection
import com.milalia.eptt.android.domain.emailSupport as sendSupportEmail

/**
 * The support e-mail use case of the e-mail support screen: the report carries the map use case's
 * state (through the holder) and the running service's debug report.
 */
class MapSupportFacade(val mapSupportUseCase: MapUseCaseHolder) {

    /**
     * The bound service's debug report; null while no service (or no core) is bound, in which
     * case nothing can be sent.
     */
    fun getMapState(): DebugReport? = ESChatServiceConnection.runIfBounded { it.logWriter }

    /**
     * Sends the support e-mail on its own thread; returns null when nothing was sent.
     */
    fun emailSupport(subject: String?, extraInfo: String?) = sendSupportEmail(this, subject, extraInfo)
}
