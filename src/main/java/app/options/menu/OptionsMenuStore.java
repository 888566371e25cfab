/*
 * Holds the ConnectionFacade and a mutable list of menu items that starts empty. The constructor
 * requires a non-null context and a non-null facade.
 */
package app.options.menu;

import android.content.Context;

import app.call.ConnectionFacade;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class OptionsMenuStore {
    public final ConnectionFacade commonUsc;
    public List<OptionsMenuItem> menus;

    public OptionsMenuStore(Context context, ConnectionFacade commonUsc) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(commonUsc, "commonUsc");
        this.commonUsc = commonUsc;
        this.menus = new ArrayList<>();
    }
}
