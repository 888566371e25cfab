/*
 * Mutable auto-call tester defaults; startupDelay and interBurstDelay differ from
 * ModeType.DEFAULT's 3000 and 10000.
 */
package com.milalia.eptt.core.common;

public class AutoCallTesterConfig {
    public int startupDelay = 10000; // ms
    public int burstsPerCall = 4;
    public int interCallTimeout = 30000; // ms
    public int recordTimeout = 5000; // ms
    public int interBurstDelay = 8000; // ms
}
