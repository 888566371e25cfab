/*
 * Tracks device location for two clients, a core requester and a UI, whose wishes are held in the
 * coreRequested, coreActive and uiActive flags. activateLocationUpdating holds a partial wake
 * lock, clears the last fix, lets the subclass start tracking and arms a timeout timer. Each fix
 * goes to onNewLocation, which keeps it only if it beats the stored one on age, accuracy and
 * provider, hands it to the listeners and then calls deactivateLocationUpdating. That call either
 * releases the wake lock and subclass resources once no client remains, or restarts updating when
 * the wanted sample time changed. Public requests post their state changes to the handler, so
 * those changes run on one thread.
 */
package app.base;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import app.audio.routing.CoreServiceManager;
import app.call.event.AlarmTimers;
import app.call.event.LogObserver;
import app.core.api.LocationClientOptions;
import app.core.api.LocationProvider;
import app.ptt.util.LogUtil;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;

public abstract class LocationTracker implements LocationProvider
{
  public abstract void onLocationTimeout();

  public abstract void onLocationIdle();

  /**
   * Null gives false, and both the latitude and longitude bits must be set; accuracy, speed and
   * other bits do not matter.
   */
  public static boolean isValid(LocationInfo li)
  {
    if (li != null && (li.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE
        && (li.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  public final Context context;
  public final PowerManager powerManager;
  /**
   * Created on the first activation and reused afterwards; it is held from activation until
   * releaseWakeLock runs.
   */
  public PowerManager.WakeLock wakeLock;

  public final LocationClientOptions scheduler;
  /**
   * Best fix of the current session; cleared on activation and whenever the location setting is
   * found off, which makes getCurrentLocation return info with no valid bits.
   */
  public Location lastLocation = null;
  /**
   * Fix time of the last location forwarded to locationListener, used to throttle that listener to
   * the configured rate.
   */
  public long lastLocationTime;

  /**
   * Non-null only while a timeout is armed; startLocChangeTimer arms nothing while it is set.
   */
  public LocationClientOptions.BusyTimeout locChangeTimer;
  public ServiceStateListener stateListener = null;

  /**
   * Created with no Looper, so it is bound to the Looper of the thread that constructs the
   * tracker, and all posted work runs there.
   */
  public final Handler handler = new Handler();

  public boolean coreRequested = false;
  public boolean coreActive = false;
  public boolean uiActive = false;
  /**
   * 1 while the location setting is on, 0 while off; listeners hear only of changes between the
   * two.
   */
  public int serviceState = 0;

  /**
   * Start of the current session, used for the 20 s grace period before resources are released.
   */
  public long activationTime = 0;
  /**
   * Once realStop sets this, deactivateLocationUpdating does nothing.
   */
  public boolean stopped = false;

  public LocationListener locationListener = null;
  public LocationListener uiLocationListener = null;

  public long sampleTime; // active sample time
  public long configuredSampleTime; // configured sample time
  /**
   * Static, so every tracker shares it and each constructor resets it through
   * setDefaultSampleTime.
   */
  public static long defaultSampleTime = 2000;

  public LocationTracker(Context context_, LocationClientOptions scheduler_)
  {
    context = context_;
    scheduler = scheduler_;

    powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    setDefaultSampleTime();
  }

  /**
   * The registered stateListener must also be a CoreServiceManager.LocationStateListener, because
   * it is cast to that type before the call.
   */
  public void updateServiceState()
  {
    boolean newState = isLocationEnabled(context);
    LogUtil.logFlagText("updateServiceState locationEnabled=: ", newState, "RL");

    if (newState)
    {
      if (serviceState != 1)
      {
        serviceState = 1;
        if (stateListener != null)
        {
          Debugger.i("RL", "notify listener location service is on");
          ((CoreServiceManager.LocationStateListener) stateListener).onLocationState(true);
        }
      }
    }
    else
    {
      lastLocation = null;

      if (serviceState != 0)
      {
        serviceState = 0;
        if (stateListener != null)
        {
          Debugger.i("RL", "notify listener location service is off");
          ((CoreServiceManager.LocationStateListener) stateListener).onLocationState(false);
        }
      }
    }
  }

  /**
   * A missing setting leaves the mode at LOCATION_MODE_OFF, so the method reports false instead of
   * throwing.
   */
  public static boolean isLocationEnabled(Context context)
  {
    int locationMode = Settings.Secure.LOCATION_MODE_OFF;
    try
    {
      locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }
    catch (Settings.SettingNotFoundException e)
    {
      e.printStackTrace();
    }

    Debugger.i("RL", LogUtil.newMessage("isLocationEnabled: ").append(Build.VERSION.SDK_INT).append(": locationMode<").append(locationMode).append(">").toString());

    return locationMode != Settings.Secure.LOCATION_MODE_OFF;
  }

  /**
   * Synchronized with deactivate and realStop, so a session cannot start while another call is
   * releasing resources.
   */
  public final synchronized void activateLocationUpdating()
  {
    Debugger.i("RL", "activateLocationUpdating: core=" + coreRequested + ", coreActive=" + coreActive + ", ui=" + uiActive);
    if (wakeLock == null)
    {
      wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LogObserver.TAG + ":LocationWakeLock");
    }
    synchronized (wakeLock)
    {
      if (!wakeLock.isHeld())
      {
        wakeLock.acquire();
        Debugger.i("RL", "Acquire wakeLock " + wakeLock);
      }
    }

    // Clearing the fix makes the first fix of the new session pass onNewLocation without being
    // compared to an older one.
    lastLocation = null;
    activationTime = System.currentTimeMillis();

    updateServiceState();

    // The old timer must be cancelled first, because startLocChangeTimer does nothing while
    // locChangeTimer is still set and the old timeout would stay in force.
    stopLocChangeTimer();
    onTrackingStarted();
    startLocChangeTimer();
  }

  public abstract void startUpdating();
  public abstract void onSampleTimeChanged();
  public abstract void onTrackingStarted();

  abstract public void releaseResources();
  /**
   * Releases only when no client remains and more than 20 s have passed since activation; within
   * those 20 s nothing is released on this call.
   */
  public final synchronized void deactivateLocationUpdating()
  {
    // The timeout timer is cancelled on every call, including the one after each fix, and nothing
    // here arms it again.
    stopLocChangeTimer();
    if (!stopped)
    {
      long diff = System.currentTimeMillis() - activationTime;
      Debugger.i("RL", "deactivateLocationUpdating? core=" + coreRequested + ", coreActive=" + coreActive + ", ui=" + uiActive + ", diff=" + diff);

      if (!coreRequested && !coreActive && !uiActive && diff > 20000 /* 20s */)
      {
        releaseResources();
        releaseWakeLock();
      }
      else if (coreRequested || coreActive || uiActive)
      {
        // check if sampleTime is updated
        boolean updateRequired = false;
        // Example: core tracking at a configured 10000 ms while the UI becomes active makes
        // getSampleTime return 2000, which differs from sampleTime, so updating restarts.
        if (sampleTime != getSampleTime())
        {
          updateRequired = true;
        }
        if (updateRequired)
        {
          restartUpdating();
        }
      }
    }
  }

  /**
   * Both values become 2000 ms; StartTrackingTask later sets configuredSampleTime to the requested
   * period.
   */
  public void setDefaultSampleTime()
  {
    long defaultTime = 2000;
    defaultSampleTime = defaultTime;
    configuredSampleTime = defaultTime;
    LogUtil.logLong(LogUtil.newMessage("setDefaultLocSampleTime: "), defaultSampleTime, "RL");
  }

  /**
   * Returns the stored fix at once, converted, without waiting for a new one; the posted clearing
   * of the core request and the deactivation run later on the handler thread.
   */
  public LocationInfo getCurrentLocation(boolean disable)
  {
    LogUtil.logFlagged(LogUtil.newFlagMessage("getCurrentLocation: disable=", disable, ", ui="), uiActive, "RL");
    handler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            if (disable)
            {
              coreRequested = false;
            }
            deactivateLocationUpdating();
          }
        });

    return toLocationInfo(lastLocation);
  }
  /**
   * Coordinates become integer millionths of a degree, e.g. 48.137154 gives 48137154, truncated
   * toward zero by the cast. Speed is multiplied by 4, so 2.5 gives 10. Each optional field sets
   * its valid bit only when the Location has it. A null location yields an object with valid 0.
   */
  public final LocationInfo toLocationInfo(Location loc)
  {
    LocationInfo li = new LocationInfo();

    li.valid = 0;

    if (loc == null)
    {
      return li;
    }

    li.valid =
        LocationInfo.IS_VALID_LATITUDE |
            LocationInfo.IS_VALID_LONGITUDE;
    li.latitude = (int)(loc.getLatitude() * 1e6);
    li.longitude = (int)(loc.getLongitude() * 1e6);

    if (loc.hasAccuracy())
    {
      li.accuracy = (int)loc.getAccuracy();
      li.valid |= LocationInfo.IS_VALID_ACCURACY;
    }
    if (loc.hasSpeed())
    {
      li.speed = (int)(loc.getSpeed() * 4.0f);
      li.valid |= LocationInfo.IS_VALID_SPEED;
    }
    if (loc.hasAltitude())
    {
      li.altitude = (int)loc.getAltitude();
      li.valid |= LocationInfo.IS_VALID_ALTITUDE;
    }
    if (loc.hasBearing())
    {
      li.heading = (int)loc.getBearing();
      li.valid |= LocationInfo.IS_VALID_HEADING;
    }

    // Location time is in epoch milliseconds; dividing by 1000 stores whole seconds.
    li.timestamp = (int)(loc.getTime() / 1000);

    return li;
  }

  /**
   * A one-shot core request or an active UI uses the 2000 ms default; periodic core tracking alone
   * uses the configured period.
   */
  public long getSampleTime()
  {
    if (coreRequested || uiActive)
    {
      return defaultSampleTime;
    }
    else
    {
      return configuredSampleTime;
    }
  }

  /**
   * Clears every client flag and marks the tracker stopped, so later deactivations and fixes
   * cannot restart or release anything twice.
   */
  synchronized public void realStop()
  {
    Debugger.i("RL", "realStop");
    stopLocChangeTimer();
    stopped = true;
    coreActive = false;
    uiActive = false;
    coreRequested = false;
    stopUpdating();
    releaseResources();
    releaseWakeLock();
  }

  /**
   * Guarded by isHeld because releasing an Android wake lock that is not held throws.
   */
  private void releaseWakeLock()
  {
    if (wakeLock != null)
    {
      synchronized (wakeLock)
      {
        if (wakeLock.isHeld())
        {
          Debugger.i("RL", "Release wakeLock " + wakeLock);
          wakeLock.release();
        }
      }
    }
  }

  public abstract boolean restartUpdating();

  /**
   * Returns true at once; the request itself is carried out later on the handler thread.
   */
  public boolean updateCurrentLocation()
  {
    handler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            LogUtil.logFlagged(LogUtil.newMessage("updateCurrentLocation: core=").append(coreRequested).append(", coreActive=").append(coreActive).append(", ui="), uiActive, "RL");
            // don't break an active core request if ui wants an update
            if (coreRequested)
            {
              // A one-shot request already in progress is left alone, so repeated calls do not
              // restart updating.
              return;
            }
            // The flag is computed before sampleTime is overwritten; e.g. 10000 before the call
            // gives true, which forces a restart at the 2000 ms default.
            boolean sampleTimeChanged = sampleTime != defaultSampleTime;
            sampleTime = defaultSampleTime;
            coreRequested = true;
            // If updating already runs for the UI or periodic core tracking, it is restarted only
            // when the rate changes; otherwise a new session starts.
            if (uiActive || coreActive)
            {
              if (sampleTimeChanged)
              {
                restartUpdating();
              } // else ignore duplicate updateCurrentLocation while executing
            }
            else
            {
              activateLocationUpdating();
            }
          }
        });
    return true;
  }

  /**
   * Clears only the periodic core flag; a pending one-shot request or an active UI keeps updating
   * alive.
   */
  public boolean stopTracking()
  {
    LogUtil.logFlagged(LogUtil.newMessage("stopTracking: core=").append(coreRequested).append(", coreActive=").append(coreActive).append(", ui="), uiActive, "RL");
    handler.post(
        new Runnable()
        {
          @Override
          public void run()
          {
            coreActive = false;
            deactivateLocationUpdating();
          }
        });
    return true;
  }

  public abstract void stopUpdating();

  public void startLocChangeTimer()
  {
    // The timeout allows 5 s beyond one sample period, e.g. 2000 ms gives 7000 ms.
    final long timeout = getSampleTime() + 5000;
    Debugger.i("RL", LogUtil.newMessage("startLocChangeTimer: ").append(locChangeTimer).append(", ").append(timeout).toString());
    if (locChangeTimer == null)
    {
      locChangeTimer = new LocationClientOptions.BusyTimeout()
      {
        @Override
        public void expired()
        {
          // Expiry is posted so that onLocationTimeout runs on the handler thread, not on the
          // scheduler's.
          handler.post(
              new Runnable()
              {
                @Override
                public void run()
                {
                  onLocationTimeout();
                }
              });
        }

      };
      ((AlarmTimers)scheduler).setTimer(locChangeTimer, timeout);
    }
  }

  public void stopLocChangeTimer()
  {
    Debugger.i("RL", LogUtil.newMessage("stopLocChangeTimer: ").append(locChangeTimer).toString());
    if (locChangeTimer != null)
    {
      ((AlarmTimers)scheduler).cancelTimer(locChangeTimer);
      // Nulling the field lets the next startLocChangeTimer arm a fresh timer.
      locChangeTimer = null;
    }
  }

  /**
   * Fixes more than 2 minutes newer always win and those more than 2 minutes older always lose; in
   * between, a fix wins if it is more accurate, newer and not less accurate, or newer, at most 200
   * less accurate and from the same provider. loc must not be null.
   */
  public void onNewLocation(Location loc)
  {
    boolean use = true;
    if (lastLocation != null)
    {
      long timeDiff = loc.getTime() - lastLocation.getTime();
      boolean isSignificantlyNewer = timeDiff > 2 * 60 * 1000;
      boolean isSignificantlyOlder = timeDiff < -2 * 60 * 1000;
      boolean isNewer = timeDiff > 0;

      if (isSignificantlyNewer)
      {
        use = true;
      }
      else if (isSignificantlyOlder)
      {
        use = false;
      }
      else
      {
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int)(loc.getAccuracy() - lastLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        String newProvider = loc.getProvider();
        String oldProvider = lastLocation.getProvider();

        // Two null providers count as the same provider.
        boolean isFromSameProvider = newProvider == null ? oldProvider == null : newProvider.equals(oldProvider);

        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate)
        {
          use = true;
        }
        else if (isNewer && !isLessAccurate)
        {
          use = true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
          use = true;
        }
        else
        {
          use = false;
        }
      }
    }

    if (use)
    {
      lastLocation = loc;

      LogUtil.logPair(LogUtil.newPairMessage("newLocation set", ": ").append(loc != null ? new Date(loc.getTime()) + " " : ""), loc != null ? loc.toString() : "null", "RL");

      LocationInfo locInfo = toLocationInfo(lastLocation);
      if (locationListener != null)
      {
        // Forwards only when at least 90% of the configured period has passed since the last
        // forwarded fix; with 10000 ms a fix 8500 ms later is skipped but still stored as
        // lastLocation.
        if (lastLocation.getTime() >= lastLocationTime + 9 * configuredSampleTime / 10)
        {
          lastLocationTime = lastLocation.getTime();
          locationListener.onLocation(locInfo);
        }
        else
        {
          Debugger.i("RL", LogUtil.newMessage("useNewLocation: Skip location update too early: ").append(lastLocation.getTime()).append(" > ").append(lastLocationTime).append(" + ").append(9 * configuredSampleTime / 10).toString());
        }
      }

      // The UI listener is not throttled and receives every accepted fix.
      if (uiActive)
      {
        if (uiLocationListener != null)
        {
          uiLocationListener.onLocation(locInfo);
        }
      }
    }
    else
    {
      Debugger.i("RL", "newLocation: keep old one");
    }

    // Deactivate location updating in case core/ui requests have been canceled
    // while this location update was in progress.
    deactivateLocationUpdating();
  }

  static public interface ServiceStateListener
  {
    void onLocationState(boolean enabled);
  }

}
