/*
 * Marks one group or contact as favourite or not, with both flags stored as 1 for true and 0 for
 * false.
 */
package com.milalia.eptt.core.webservice;

public class FavoriteRequest extends WebserviceRequest.Request
{
    public String request = "setFavorite";
    public int group;
    public int id;
    public int state;

    public FavoriteRequest(boolean isGroup, int id, boolean isOn) {
        this.group = isGroup ? 1 : 0;
        this.id = id;
        this.state = isOn ? 1 : 0;
    }
}
