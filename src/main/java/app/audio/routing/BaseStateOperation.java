/*
 * Abstract base for timed operations that RequestStore registers with the shared timers.
 */
package app.audio.routing;

import app.core.api.LocationClientOptions;

public abstract class BaseStateOperation extends LocationClientOptions.BusyTimeout {
}
