package app.options.menu;

import android.content.Context;

import app.call.ConnectionFacade;

import java.util.ArrayList;
import java.util.List;

import x0.h.b.Intrinsics;

public final class OptionsMenuStore {
    public final ConnectionFacade commonUsc;
    public List<OptionsMenuItem> menus;

    /**
     * context is taken but not kept; only commonUsc is stored.
     */
    public OptionsMenuStore(Context context, ConnectionFacade commonUsc) {
        Intrinsics.d(context, "context");
        Intrinsics.d(commonUsc, "commonUsc");
        this.commonUsc = commonUsc;
        // Starts empty and mutable; the field itself can also be replaced.
        this.menus = new ArrayList<>();
    }
}
