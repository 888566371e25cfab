/*
 * Holds the state for filtering a group list: the entries, a selected index, a listener, and a
 * pending search task. Filter text is delivered with a delay. A `GroupSearchTimerTask` is stored
 * in `searchTask` and handed to the bound core service's session controller with a timeout. When
 * the timeout expires, the task passes its filter string to the current listener. A pending search
 * can be cancelled through the same service path. Scheduling and cancelling both depend on the
 * static service connection being bound.
 */
package app.domain.channels;

import app.audio.routing.BaseStateOperation;
import app.audio.routing.RequestStore;
import app.audio.routing.ServiceBinder;
import app.audio.routing.CoreServiceManager;
import app.tunables.TunableConfig;
import app.ptt.util.LogUtil;

import com.milalia.eptt.android.ESChatServiceConnection;
import com.milalia.eptt.android.model.ESChatChannel;
import com.milalia.eptt.core.common.GroupList;

import java.util.ArrayList;

public final class GroupFilter {
   public boolean active;
   public final TunableConfig uiTunables;
   public final ESChatChannel dividerChannel;
   /**
    * Starts at -1, which is outside every valid position in `entries`.
    */
   public int selectedIndex;
   public ArrayList<GroupList.Entry> entries;
   public GroupFilterListener listener;
   public GroupSearchTimerTask searchTask;
   public String filterString;

   public GroupFilter(TunableConfig uiTunables) {
      super();
      this.uiTunables = uiTunables;
      GroupList.Entry dividerEntry = new GroupList.Entry();
      dividerEntry.name = "--DIVIDER";
      // Builds a placeholder channel from an entry named `--DIVIDER`, with every optional argument
      // null or false and the UI tunables passed in. It is created once per filter and reused
      // through the final field.
      dividerChannel = new ESChatChannel(dividerEntry, null, null, null, null, false, false, false, false, false, this.uiTunables, 1020);
      selectedIndex = -1;
      entries = new ArrayList<>();
   }

   /**
    * Stores the current searchTask to run after delayMs, only when the service is bound and both
    * the binder and its playback host exist; otherwise the task is silently not scheduled.
    */
   public final void registerSearchTask(long delayMs) {
      if (ESChatServiceConnection.bound) {
         ServiceBinder binder = ESChatServiceConnection.service;
         if (binder != null) {
            CoreServiceManager host = binder.service.core;
            if (host != null) {
               RequestStore requestStore = host.sessionController;
               // It schedules whatever `searchTask` holds at this moment, so a caller must assign
               // the task before calling this method.
               requestStore.storeWithTimeout(this.searchTask, delayMs);
            }
         }
      }

   }

   /**
    * Cancels the scheduled search task, if any, and forgets it.
    */
   public final void cancelSearchTask() {
      GroupSearchTimerTask task = this.searchTask;
      if (task != null && ESChatServiceConnection.bound) {
         ServiceBinder binder = ESChatServiceConnection.service;
         if (binder != null && binder.service.core != null) {
            binder.service.core.sessionController.store.cancelTimer(task);
         }
      }
      // The reference is dropped even when the service is unbound and no cancel was sent, so a
      // later `registerSearchTask` needs a new task.
      this.searchTask = null;
   }

   public interface GroupFilterListener {
      void onFilterReady(String filter);

      void onItemSelected(int position);
   }

   /**
    * Declared as an inner (non-static) class so that `expired` can read the enclosing filter's
    * `listener`. The listener is therefore looked up when the timeout fires, not when the task is
    * created.
    */
   public final class GroupSearchTimerTask extends BaseStateOperation {
      public String filterString;

      public GroupSearchTimerTask(String filter) {
         super();
         filterString = filter;
      }

      @Override
      public void expired() {
         LogUtil.logWithValue(new StringBuilder("GroupSearchTimerTask expired. filterString ="), filterString, "CFUC");
         String filter = filterString;
         // The filter is delivered only when both the task's string and the enclosing filter's
         // listener are non-null; otherwise expiry only logs.
         if (filter != null) {
            GroupFilterListener filterListener = GroupFilter.this.listener;
            if (filterListener != null) {
               filterListener.onFilterReady(filter);
            }
         }
      }
   }
}
