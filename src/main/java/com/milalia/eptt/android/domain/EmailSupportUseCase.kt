/*
 * Collects debug text about the map state and every map context, appends any extra info, and
 * emails the report from a background thread. Nothing is sent when the holder has no map state.
 */
package com.milalia.eptt.android.domain

import app.audio.routing.EmailSupportTask
import app.call.MapSupportFacade
import com.milalia.eptt.android.googlemap.domain.MapContextEnum
import app.ptt.util.LogUtil
import java.util.ArrayList

/**
 * Returns null without sending anything when getMapState() is null; otherwise it returns Unit once
 * the thread has started.
 */
fun emailSupport(
    holder: MapSupportFacade,
    subject: String?,
    extraInfo: String?
) = holder.getMapState()?.let {
    val reportedSubject = holder.getMapState()?.buildDebugSubject() + subject
    val mapUseCase = holder.mapSupportUseCase.mapUseCase
    // One line per entry: the map state first, then every map context
    val debugInfo = ArrayList<List<*>>()
    debugInfo.add(
        listOf(
            "map",
            LogUtil.newBuilder("context=").append(mapUseCase.currentContext).append(", selfId=")
                .append(mapUseCase.myUserId).append(", listener=").append(mapUseCase.listener).toString()
        )
    )
    for (mapContext in MapContextEnum.values()) {
        debugInfo.addAll(mapContext.getDebugInfo())
    }
    var report = ""
    for (entry in debugInfo) {
        // The items of each list are joined with ": ", so the map entry becomes "map: context=...,
        // selfId=..., listener=..." followed by a newline.
        report = LogUtil.newBuilder(report).append(entry.joinToString(": ")).append('\n').toString()
    }
    val message = StringBuilder()
        .append(report)
        .append(extraInfo ?: "")
        .toString()
    Thread(
        EmailSupportTask(it, reportedSubject, message, true),
        "EmailSupport"
    ).start()
}
