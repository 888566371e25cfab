/*
 * Adds user id, name, customer and group ids to the inherited location fields; getCsvString is not
 * overridden, so it leaves these fields out.
 */
package com.milalia.eptt.core.common;

/**
 * A location of a named user, as returned by the location manager web service.
 */
public class NamedLocationInfo extends LocationInfo {
    public int userId;
    public String username;
    public String customer;
    public int[] gids;
}
