/*
 * Applies a periodic tracking request to a LocationTracker, with the period given in seconds: it
 * stores the new period and then starts, restarts or stops updating. A value of 255 or more means
 * stop.
 */
package app.base;

import app.ptt.util.LogUtil;

public class StartTrackingTask implements Runnable
  {
    public final LocationTracker tracker;
    public final int sampleSeconds;

    public StartTrackingTask(LocationTracker tracker, int sampleSeconds)
    {
      this.tracker = tracker;
      this.sampleSeconds = sampleSeconds;
    }

    @Override
    public void run()
    {
      LogUtil.logFlagged(LogUtil.newMessage("startTracking: ").append(sampleSeconds).append(" <- ").append(tracker.sampleTime / 1000).append(", core=").append(tracker.coreRequested).append(", coreActive=").append(tracker.coreActive).append(", ui="), tracker.uiActive, "RL");

      if (sampleSeconds < 255)
      {
        // True when the period is unchanged: sampleTime 10000 with sampleSeconds 10 gives true, so
        // lastLocationTime is kept.
        final boolean sampleTimeChanged = tracker.sampleTime == sampleSeconds * 1000;
        if (!sampleTimeChanged)
        {
          // reset minTime check
          tracker.lastLocationTime = 0;
        }
        tracker.configuredSampleTime = sampleSeconds * 1000;
        tracker.sampleTime = tracker.configuredSampleTime;

        // If periodic tracking is already active, only the stored period changes here.
        if (!tracker.coreActive) {
          tracker.coreActive = true;


          if (tracker.uiActive || tracker.coreRequested) {
            // When another client is already running, updating restarts only if the period
            // changed.
            if (!sampleTimeChanged) {
              // don't restart if running already with the same sample rate.
              tracker.restartUpdating();
            }
          } else {
            tracker.activateLocationUpdating();
          }
        }
      }
      else
      {
        // stopTracking clears coreActive later, through the tracker's handler.
        tracker.stopTracking();
      }
    }
  }
