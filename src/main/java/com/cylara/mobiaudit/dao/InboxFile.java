/*
 * Pairs a local Inbox with lists of GeoLocation readings keyed by string. setInboxJSONLocal
 * returns this for chaining, setGeoLocations returns nothing, and both fields start null.
 */
package com.cylara.mobiaudit.dao;

import java.util.ArrayList;
import java.util.HashMap;

public class InboxFile {
    HashMap<String, ArrayList<GeoLocation>> geoLocations;
    Inbox inboxJSONLocal;

    public HashMap<String, ArrayList<GeoLocation>> getGeoLocations() {
        return geoLocations;
    }

    public Inbox getInboxJSONLocal() {
        return inboxJSONLocal;
    }

    public void setGeoLocations( HashMap<String, ArrayList<GeoLocation>> geoLocations ) {
        this.geoLocations = geoLocations;
    }

    public InboxFile setInboxJSONLocal( Inbox inboxJSONLocal ) {
        this.inboxJSONLocal = inboxJSONLocal;
        return this;
    }

}
