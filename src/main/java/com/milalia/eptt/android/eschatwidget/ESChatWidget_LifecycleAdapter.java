/*
 * Forwards lifecycle events from an observed owner to the matching ESChatWidget method: ON_CREATE
 * calls setupMinimizeWidgetClickListener, ON_RESUME calls moveToLastPosition, ON_PAUSE calls
 * storePosition and ON_DESTROY calls cleanup; any other event does nothing.
 */
package com.milalia.eptt.android.eschatwidget;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class ESChatWidget_LifecycleAdapter implements GeneratedAdapter {
  public final ESChatWidget mReceiver;

  public ESChatWidget_LifecycleAdapter(ESChatWidget receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
      MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Calls flagged onAny return at once, because no receiver method is bound to ON_ANY.
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_CREATE) {
      // With a logger, the method runs only if approveCall accepts this name with call type 1;
      // with a null logger it always runs.
      if (!hasLogger || logger.approveCall("setupMinimizeWidgetClickListener", 1)) {
          mReceiver.setupMinimizeWidgetClickListener();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      if (!hasLogger || logger.approveCall("cleanup", 1)) {
          mReceiver.cleanup();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("moveToLastPosition", 1)) {
          mReceiver.moveToLastPosition();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_PAUSE) {
      if (!hasLogger || logger.approveCall("storePosition", 1)) {
          mReceiver.storePosition();
      }
      return;
    }
  }
}
