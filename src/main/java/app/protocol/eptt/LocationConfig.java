/*
 * Plain holder of the three location settings; the constructor logs the incoming values before
 * storing them.
 */
package app.protocol.eptt;

import app.ptt.util.LogUtil;
import app.core.api.AppLog;

/**
 * Holds the location settings: whether location is enabled, the sample period and the report period.
 */
public class LocationConfig {
    public boolean enabled;
    public int samplePeriod;
    public int reportPeriod;

    public LocationConfig(boolean enabled, int samplePeriod, int reportPeriod) {
        // The fields stay public and mutable, so this log line records only the values given at
        // construction.
        AppLog.debug1(8, "LCT",
                LogUtil.newBuilder(" new, enabled: ", enabled, ", samplePeriod:").append(Integer.toString(samplePeriod))
                .append(" reportPeriod:").append(Integer.toString(reportPeriod)).toString());
        this.enabled = enabled;
        this.samplePeriod = samplePeriod;
        this.reportPeriod = reportPeriod;
    }
}
