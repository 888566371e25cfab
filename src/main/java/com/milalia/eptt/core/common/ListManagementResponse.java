/*
 * A plain holder with public fields filled by whatever decodes the reply; because one page is
 * returned, entries.length can be smaller than total.
 */
package com.milalia.eptt.core.common;

/**
 * Success body of a list management web-service reply: the total count and one page of entries.
 */
public class ListManagementResponse {

    /**
     * A contact or group found by the list manager.
     */
    public static class LmEntry {
        public int id;
        public String name;
        public String first;
        public String last;
    }

    public int total;
    public LmEntry[] entries;
}
