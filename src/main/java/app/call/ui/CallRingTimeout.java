/*
 * Runs when a call's ring timer expires. If the chat service is bound and its core manager exists,
 * it logs the timeout together with the headset manager and asks the stored call to request the
 * floor.
 */
package app.call.ui;

import app.audio.routing.BaseStateOperation;
import app.audio.routing.CallItem;
import app.audio.routing.CoreServiceManager;
import app.audio.routing.ServiceBinder;
import app.drawer.dsl.ViewUtils;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.jcommon.Debugger;

import kotlin.jvm.internal.Intrinsics;

public final class CallRingTimeout extends BaseStateOperation {
    public final CallItem call;

    public CallRingTimeout(CallItem call) {
        super();
        Intrinsics.checkNotNullParameter(call, "call");
        this.call = call;
    }

    @Override
    public void expired() {
        CallItem call = this.call;
        // Everything after this line is nested behind three checks. The method returns without
        // doing anything when the service is unbound, when the binder is null, or when the core
        // manager is null.
        ViewUtils.checkMainThread();
        if (ESChatServiceConnection.bound) {
            ServiceBinder binder = ESChatServiceConnection.service;
            if (binder != null) {
                CoreServiceManager source = binder.service.core;
                if (source != null) {
                    Debugger.s("CVM", new StringBuilder("alert call ring timeout, voice=").append(source.headsetManager).toString());
                    call.requestFloor(16);
                }
            }
        }
    }
}
