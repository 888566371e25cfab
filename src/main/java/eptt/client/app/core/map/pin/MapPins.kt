package eptt.client.app.core.map.pin

import app.map.context.MapContext
import app.map.context.MapPin
import java.util.concurrent.ConcurrentHashMap

/**
 * Puts the pins into the context under its lock; with replace false they are merged into the pins
 * it holds (a new pin wins over the held pin of the same user).
 */
fun replacePins(context: MapContext, pins: ConcurrentHashMap<Int, MapPin>, replace: Boolean = true) =
    MapContext.`replacePins$default`(context, pins, replace, 0)
