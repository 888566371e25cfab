/*
 * A single array field holding the returned users' locations.
 */
package com.milalia.eptt.core.common;

/**
 * Success body of a location manager web-service reply.
 */
public class LocationManagerResponse {
    public NamedLocationInfo[] locations;
}
