/*
 * Relays lifecycle events from an observed owner to a PttApp. When a MethodCallsLogger is given,
 * each handler runs only if the logger approves the call by name, which keeps a handler from
 * running twice for one event. Events other than resume and pause fall through with no effect.
 */
package com.milalia.eptt.android;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Generated lifecycle adapter that forwards resume and pause events to PttApp */
public class PttApp_LifecycleAdapter implements GeneratedAdapter {

  public final PttApp mReceiver;

  public PttApp_LifecycleAdapter(PttApp receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
      boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Neither handler is bound to ON_ANY, so the onAny pass exits at once and only the
    // event-specific pass can run a handler.
    if(onAny) return;
    if(event == Lifecycle.Event.ON_RESUME) {
      // Without a logger the call is made directly; with one, a refused approval skips the call
      // and falls through to the pause check, which cannot match a resume event.
      if(!hasLogger || logger.approveCall("pttActivityForeground", 1)) {
        mReceiver.pttActivityForeground();
        return;
      }
    }
    if(event == Lifecycle.Event.ON_PAUSE) {
      if(!hasLogger || logger.approveCall("pttActivityBackground", 1)) {
        mReceiver.pttActivityBackground();
        return;
      }
    }
  }
}
