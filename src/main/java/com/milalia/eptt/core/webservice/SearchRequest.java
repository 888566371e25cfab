/*
 * Search request limited to 1000 items per page, where type is 1 when the first constructor
 * argument is true and 0 otherwise.
 */
package com.milalia.eptt.core.webservice;

public class SearchRequest extends WebserviceRequest.Request
{
    public String request = "search";
    public int itemsPerPage = 1000;
    public int type;
    public String value;

    public SearchRequest(boolean arrayOfNumbers, String searchNames) {
        this.type = arrayOfNumbers ? 1 : 0;
        this.value = searchNames;
    }
}
