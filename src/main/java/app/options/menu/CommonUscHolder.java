package app.options.menu;

import app.call.ConnectionFacade;

import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps one facade for its whole lifetime; the field is final.
 */
public final class CommonUscHolder {
    public final ConnectionFacade commonUsc;

    public CommonUscHolder(ConnectionFacade commonUsc) {
        Intrinsics.checkNotNullParameter(commonUsc, "commonUsc");
        this.commonUsc = commonUsc;
    }
}
