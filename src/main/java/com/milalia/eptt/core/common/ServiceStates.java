/*
 * Four public int flags, each 0 until it is set.
 */
package com.milalia.eptt.core.common;

/**
 * Service states sent to the server at registration; each is 0 (off) or 1 (on).
 */
public class ServiceStates {
    public int location;
    public int dutyMode;
    public int dnd;
    public int silent;
}
