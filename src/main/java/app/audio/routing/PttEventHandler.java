/*
 * Handles push-to-talk button messages delivered through an Android Handler: message code 1 runs
 * the press path, code 2 runs the release path, and any other code is reported as unhandled. Both
 * paths read and update fields of the shared PttButtonStateMachine (hasFloor, resetFlag,
 * selectedCallIndex, debounced) to decide what happens to the selected call. On press, registered
 * service listeners get the first chance to handle it. If none does and no floor was requested, a
 * call to the selected channel or default callee may be started. On release, listeners are
 * notified, the main UI may be brought forward, a broadcast is sent, and the selected call is
 * resumed when floor was held or requested.
 */
package app.audio.routing;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Zebra;
import com.milalia.eptt.android.service.ESChatCallManager;
import com.milalia.eptt.android.service.ESChatService;
import com.milalia.eptt.android.service.ESChatServiceNotification;
import com.milalia.eptt.android.service.PttButtonStateMachine;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ListHelper;

import java.util.Iterator;

import app.call.adhoc.CallManager;
import app.callbacks.CallEventSink;
import app.ptt.util.LogUtil;
import app.util.ActivityResolver;

public final class PttEventHandler implements Handler.Callback {
  /**
   * State machine whose flags and selected call index both message paths read and change; the
   * press path sets resetFlag and the release path clears it.
   */
  public final PttButtonStateMachine service;

  public PttEventHandler(PttButtonStateMachine service) {
    this.service = service;
  }

  @Override
  public final boolean handleMessage(Message msg) {
    PttButtonStateMachine stateMachine = this.service;
    LogUtil.logWithInt(new StringBuilder().append("handleMessage "), msg.what, "PTTBSM");
    switch (msg.what) {
      case 1: {
        // Null when no call matches selectedCallIndex, which skips the floor request below.
        CallItem c = stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
        Debugger.i("PTTBSM", "doPress, doCallback=" + stateMachine.debounced + ", hasFloor=" + stateMachine.hasFloor + ", selectedCallIndex=" + stateMachine.selectedCallIndex + ", call=" + c);
        if (!stateMachine.hasFloor && c != null) {
          LogUtil.logWithInt(LogUtil.newBuilder("Requesting Floor for call="), stateMachine.selectedCallIndex, "PTTBSM");
          stateMachine.resetFlag = true;
          Debugger.i("PTTBSM", "state=" + c.getCallState() + ", mo=" + c.isMobileOriginated() + ", type=" + c.getCallMode());
          // For a call with state 2 that is not mobile originated and has mode 1, releaseCall()
          // runs before selectForRx(); other calls go straight to selectForRx().
          if (c.getCallState() == 2 && !c.isMobileOriginated() && c.getCallMode() == 1) {
            Debugger.i("PTTBSM", "Answer alert call");
            c.releaseCall();
          }

          c.selectForRx();
        } else {
          LogUtil.logWithText(LogUtil.newBuilder("FloorRequester already in desired state or no call, hasFloor=").append(stateMachine.hasFloor).append(", requestingFloor=").append(stateMachine.resetFlag).append(", call==null?"), c == null ? "Yes" : "No", "PTTBSM");
        }

        // Listener dispatch, default-call start, notification and broadcast run only when
        // debounced is set; the floor step above runs either way.
        if (stateMachine.debounced) {
          PttButtonStateMachine.PttListener listener = stateMachine.listener;
          boolean requestingFloor = stateMachine.resetFlag;
          // The listener must be a CoreServiceManager.ServiceCallback, or this cast throws
          // ClassCastException.
          CoreServiceManager.ServiceCallback serviceCallback = (CoreServiceManager.ServiceCallback) listener;

          boolean packageSuspended;
          // isPackageSuspended() is only called on API level 28 and above; older devices count as
          // not suspended.
          if (Build.VERSION.SDK_INT >= 28) {
            packageSuspended = serviceCallback.host.context.getPackageManager().isPackageSuspended();
          } else {
            packageSuspended = false;
          }

          // The press is acted on only when the network monitor reports call state 0 and the
          // package is not suspended; otherwise it is only logged as a warning.
          if (serviceCallback.host.networkMonitor.getCallState() == 0 && !packageSuspended) {
            Debugger.i("ESCMan", "PTT pressed");
            CoreEventListener eventListener = serviceCallback.host.listenerRegistry;
            ESChatCallManager callManager = eventListener.core.callManager;
            // This count picks the mode below: 1 or less is single-call mode, above 1 starts the
            // selected channel.
            int cmDefaultCallMax = ((CallManager) callManager.core).getCallCount();
            if (cmDefaultCallMax > 1 || !callManager.isEmergencyActive()) {
              boolean handled;
              synchronized (eventListener.listeners) {
                Debugger.i("MO", "Send PTT press to " + eventListener.listeners.size() + " listeners, floorRequested=" + requestingFloor);
                // Listeners are consulted only when the platform has no flip tunable or retryState
                // is 1; otherwise the press counts as unhandled.
                if (!eventListener.listeners.isEmpty() && (!PlatformTunablesHelper.tunables().hasFlip || eventListener.core.retryState == 1)) {
                  ServiceListener[] listeners = eventListener.listeners.toArray(new ServiceListener[0]);
                  handled = false;
                  for (ServiceListener listener2 : listeners) {
                    Debugger.i("MO", "Send PTT press to " + listener2);
                    // The non-short-circuit |= calls every listener even after one returns true;
                    // handled is true if any did.
                    handled |= listener2.onConfirm(requestingFloor);
                    Debugger.i("MO", "Send PTT press to handled=" + handled + " " + listener2);
                  }
                } else {
                  handled = false;
                }
              }

              if (!handled && !requestingFloor) {
                Debugger.i("MO", "App did not handle PTT press and floor not requested by SDK, maxCalls=" + cmDefaultCallMax + ", inCall=" + callManager.hasCalls());
                // In single-call mode with a call present, nothing new is started. The deny tone
                // plays only if the first call has a pending request.
                if (cmDefaultCallMax <= 1 && callManager.hasCalls()) {
                  CallItem[] calls = callManager.getCalls();
                  if (calls != null && calls.length > 0 && calls[0].hasPendingRequest()) {
                    eventListener.core.serviceBridge.playDenyTone();
                  }
                } else {
                  // Channel mode starts a group call for the stored Tx group; classic mode calls
                  // the default callee.
                  boolean startChannel = cmDefaultCallMax > 1;
                  // With blockPttStartWhenInBackground in use, no call is started in either mode
                  // and only a log line is written.
                  if (callManager.getConfiguration() != null && callManager.getConfiguration().blockPttStartWhenInBackground.use) {
                    Debugger.i("ESCCallMan", "blockPttStartWhenInBackground is enabled");
                  } else if (startChannel) {
                    // The value is -1 when nothing is stored, and any gid of 0 or less leaves
                    // entryByGid null, so no call starts.
                    int selectedGid = callManager.serviceContext.coreStateManager.context.getSharedPreferences("eschat-prefs", 0).getInt("selectedTxGroup", -1);
                    boolean cmInCall = false;
                    synchronized (callManager.calls) {
                      Iterator<CallItem> iterator = callManager.calls.iterator();
                      while (iterator.hasNext()) {
                        CallItem tmpCall = iterator.next();
                        // Group calls are matched by comparing getGroupId() with the selected
                        // gid. A group call match means a new call for that channel is not started.
                        if (tmpCall.isGroupCall() && tmpCall.getGroupId() == selectedGid) {
                          cmInCall = true;
                          break;
                        }
                      }
                    }

                    if (!cmInCall) {
                      GroupList groups = callManager.serviceContext.groups;
                      GroupList.Entry entryByGid;
                      if (selectedGid > 0 && groups != null) {
                        entryByGid = groups.getEntryByGid(selectedGid);
                      } else {
                        entryByGid = null;
                      }

                      LogUtil.logWithEntryName(LogUtil.newBuilder("startDefaultCall: channel: "), entryByGid == null ? "null" : entryByGid.getFullyQualifiedName(), "ESCCallMan");
                      if (entryByGid != null) {
                        CallManager core = (CallManager) callManager.core;
                        LogUtil.startGroupCall(core, false, entryByGid, core.scheduler);
                      }
                    } else {
                      Debugger.i("ESCCallMan", "startDefaultCall: channel: gid=" + selectedGid + " is already in call");
                    }
                  } else {
                    // The default callee may be a group or a contact, and each type starts its
                    // call a different way; any other entry type starts nothing.
                    List.Entry entry = callManager.serviceContext.getDefaultCallee();
                    LogUtil.logWithEntryName(LogUtil.newBuilder("startDefaultCall: classic: "), entry == null ? "null" : entry.getFullyQualifiedName(), "ESCCallMan");
                    if (entry != null) {
                      if (entry instanceof GroupList.Entry) {
                        CallEventSink sink = callManager.core;
                        GroupList.Entry groupEntry = (GroupList.Entry) entry;
                        CallManager core = (CallManager) sink;
                        LogUtil.startGroupCall(core, false, groupEntry, core.scheduler);
                      } else if (entry instanceof ContactList.Entry) {
                        int id = entry.id;
                        String username = ((ContactList.Entry) entry).username;
                        // The first argument is 1 when the matching contact is a radio and 0
                        // otherwise.
                        callManager.startEntryCall(ListHelper.isRadio(ListHelper.getContact(callManager.serviceContext.contacts, id, username)) ? 1 : 0, entry);
                      }
                    }
                  }
                }
              }
            }

            ESChatService chatService = serviceCallback.host.service;
            if (chatService != null) {
              ESChatServiceNotification notification = chatService.serviceNotification;
              if (notification != null) {
                notification.pttKeyPressed();
              }

              ManagerContext intentHandler = serviceCallback.host.service.intentHandler;
              Intent intent = new Intent();
              intent.setAction("com.milalia.eptt.android.PTT_PRESS");
              intentHandler.context.sendBroadcast(intent);
            }
          } else {
            Debugger.w("ESCMan", "PTT pressed: Ignored suspended=" + packageSuspended + ", or in CS call");
          }
        }
        break;
      }
      case 2: {
        CoreServiceManager.ServiceCallback serviceCallback = (CoreServiceManager.ServiceCallback) stateMachine.listener;
        // Because && short-circuits, isPackageSuspended() is never called below API level 28.
        // Unlike the press path, the network call state is not checked here.
        if (Build.VERSION.SDK_INT >= 28 && serviceCallback.host.context.getPackageManager().isPackageSuspended()) {
          Debugger.w("ESCMan", "PTT released: Ignored suspended");
        } else {
          Debugger.i("ESCMan", "PTT released");
          CoreEventListener eventListener = serviceCallback.host.listenerRegistry;
          synchronized (eventListener.listeners) {
            boolean handled;
            if (!eventListener.listeners.isEmpty()) {
              ServiceListener[] listeners = eventListener.listeners.toArray(new ServiceListener[0]);
              handled = false;
              for (ServiceListener listener2 : listeners) {
                Debugger.i("MO", "Send PTT release to " + listener2);
                // canRetry() is each listener's answer for the release; as on press, every
                // listener is called and any true marks it handled.
                handled |= listener2.canRetry();
              }
            } else {
              handled = false;
            }

            // nobody handled the release: bring the main UI to the foreground when allowed
            if (!handled) {
              Configuration config = eventListener.core.getConfiguration();
              CoreServiceManager host = eventListener.core;
              ESChatCallManager callManager = host.callManager;
              List.Entry defaultCallee = host.getDefaultCallee();
              boolean inCall = eventListener.core.callManager.hasCalls();
              KeyguardManager km = (KeyguardManager) eventListener.context.getSystemService("keyguard");
              boolean isScreenLocked;
              if (km != null && km.inKeyguardRestrictedInputMode()) {
                isScreenLocked = true;
              } else {
                isScreenLocked = false;
              }

              boolean blockPttWhenInBackground;
              if (config != null && config.blockPttStartWhenInBackground.use) {
                blockPttWhenInBackground = true;
              } else {
                blockPttWhenInBackground = false;
              }

              Class<?> uiMainClass = ActivityResolver.getUiClass(eventListener.context);
              Debugger.i("MO", "pttButtonRelease: inCall=" + inCall + ", isScreenLocked=" + isScreenLocked + ", blockPttWhenInBackground=" + blockPttWhenInBackground + ", uiMainClass" + uiMainClass);
              // Example: with a config present, a call count of 1 and a default callee set, the
              // middle clause is false and no UI is launched. A launch also needs a resolved UI
              // class, no calls, an unlocked screen, blocking off and a platform whose tunables
              // are not Zebra.
              if (uiMainClass != null && !inCall && !isScreenLocked && !blockPttWhenInBackground && (config == null || ((CallManager) callManager.core).getCallCount() > 1 || defaultCallee == null) && !(PlatformTunablesHelper.tunables() instanceof Zebra)) {
                Debugger.i("MO", "pttButtonRelease: fg " + uiMainClass);
                Intent intent = new Intent(eventListener.context, uiMainClass);
                intent.setFlags(268435456);
                // Request code 0 and flags 0 are passed; the intent carries the flag set above
                // because it is started from outside an activity context.
                PendingIntent pendingIntent = PendingIntent.getActivity(eventListener.context, 0, intent, 0);

                try {
                  pendingIntent.send();
                } catch (Exception e) {
                  // If send() throws, the same intent is started directly through the context.
                  Debugger.e("MO", "Failed to launch UI by pendingIntent. Try startActivity.", e);
                  eventListener.context.startActivity(intent);
                }
              }
            }
          }

          // The PTT_RELEASE broadcast is sent only when not suspended, whether or not the UI was
          // launched.
          ESChatService chatService = serviceCallback.host.service;
          if (chatService != null) {
            ManagerContext intentHandler = chatService.intentHandler;
            Intent intent = new Intent();
            intent.setAction("com.milalia.eptt.android.PTT_RELEASE");
            intentHandler.context.sendBroadcast(intent);
          }
        }

        // This floor release runs even when the release was ignored as suspended. It only clears
        // resetFlag; hasFloor is left unchanged.
        if (!stateMachine.hasFloor && !stateMachine.resetFlag) {
          Debugger.i("PTTBSM", "FloorReleaser already in desired state");
        } else {
          // Example: hasFloor false and resetFlag true from a press goes down this branch, and the
          // selected call is resumed if it still exists.
          LogUtil.logWithInt(LogUtil.newBuilder("Releasing Floor for call="), stateMachine.selectedCallIndex, "PTTBSM");
          stateMachine.resetFlag = false;
          CallItem call = stateMachine.callManager.findCallByIndex(stateMachine.selectedCallIndex);
          if (call != null) {
            call.resumeCall();
          }
        }
        break;
      }
      default:
        // Returning false lets the Handler pass unknown codes to its own handleMessage.
        return false;
    }

    // Codes 1 and 2 are always reported as handled, even when their work was skipped.
    return true;
  }
}
