/*
 * Chooses the widget's call mode from one flag on the injected connection facade: multi-call mode
 * when the alternate feature is enabled, single-call mode otherwise.
 */
package app.audiopath.widget;

import android.content.Context;

import app.call.ConnectionFacade;

import com.milalia.eptt.android.eschatwidget.Mode;

import kotlin.jvm.internal.Intrinsics;

public final class AudioPathModeResolver {

    public final Context context;
    public final ConnectionFacade commonUseCase;

    public AudioPathModeResolver(Context context, ConnectionFacade commonUseCase) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(commonUseCase, "commonUseCase");
        this.context = context;
        this.commonUseCase = commonUseCase;
    }

    /**
     * The flag is read on each call rather than cached, so a change on the facade shows up in the
     * next result.
     */
    public final Mode resolveMode() {
        if (commonUseCase.isAlternateFeatureEnabled()) {
            return Mode.MultiCalls;
        } else {
            return Mode.SingleCall;
        }
    }
}
