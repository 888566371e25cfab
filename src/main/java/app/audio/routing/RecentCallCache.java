/*
 * Keeps recent call entries from a RecentsDatabase in an in-memory array. The array is loaded on
 * the first getRecentCalls call and dropped after any clear or delete, so the next read reloads
 * it. Access to the array is guarded by this object's monitor.
 */
package app.audio.routing;

import app.base.TimedCallEntry;
import app.call.event.RecentsDatabase;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class RecentCallCache {
    public RecentsDatabase store;
    /**
     * Null means the array is not loaded, and getRecentCall then reads the store directly.
     */
    public TimedCallEntry cache[] = null;

    public RecentCallCache(CoreServiceManager manager, String defaultTenant, String jidDomain, boolean receiveOnly, PlatformTunables tunables) {
        store = new RecentsDatabase(manager.context, defaultTenant, jidDomain, receiveOnly, tunables);
    }

    public TimedCallEntry getRecentCall(long seq) {
        synchronized (this) {
            if (cache != null) {
                TimedCallEntry entry = null;
                int index;
                for (index = 0; index < cache.length; index++) {
                    // Each cached slot must be non-null, since a null slot would throw
                    // NullPointerException here.
                    if (cache[index].sequence == seq) {
                        entry = cache[index];
                        break;
                    }
                }
                if (entry == null) {
                    index = -1;
                }
                // An entry that is not cached, or is cached without participants, is fetched from
                // the store. Only a slot that was found is overwritten with the fetched entry,
                // which may be null.
                if (entry == null || entry.participants == null) {
                    entry = store.getRecentCall(seq);
                    if (index >= 0) {
                        cache[index] = entry;
                    }
                }
                return entry;
            } else {
                return store.getRecentCall(seq);
            }
        }
    }

    public synchronized TimedCallEntry[] getRecentCalls() {
        if (cache == null) {
            cache = store.getRecentCalls2();
        }
        Debugger.i("ESCRM", "Got " + (cache != null ? cache.length : 0) + " recent call datas");
        return cache;
    }

    public void clearRecentCalls() {
        Debugger.i("ESCRM", "deleteAllRecentCalls");
        // The store is cleared outside the lock. The array is then dropped so the next read
        // reloads it.
        store.clear();
        synchronized (this) {
            cache = null;
        }
    }

    public void deleteRecentCall(long seq) {
        Debugger.i("ESCRM", "deleteAllRecentCall id=" + seq);
        // Deleting one call drops the whole array rather than just the matching slot.
        store.deleteRecentCall(seq);
        synchronized (this) {
            cache = null;
        }
    }
}
