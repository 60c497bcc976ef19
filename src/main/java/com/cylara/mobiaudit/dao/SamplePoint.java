/*
 * Holds a sample point's location id, location label and instance count. Points sort by location
 * id, and getLocationUnescaped gives a display label without the id prefix.
 */
package com.cylara.mobiaudit.dao;

import com.cylara.mobiaudit.util.StringUtils;

/**
 * Represents a Sample Point in the hierarchy Proj > SamplePoint
 *
 */
public class SamplePoint implements Comparable<SamplePoint> {

	String locID;

	String location;

    int instances = 0;

    @Override
    public int compareTo(SamplePoint another) {
        // Ids compare as strings, not numbers, so "10" sorts before "9". Both locIDs must be
        // non-null.
        return getLocID().compareTo(another.getLocID());
    }

    public int getInstances() {
        return instances;
    }

    public String getLocID() {
        return locID;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationUnescaped() {
        String loc = StringUtils.unescapeAndEncode(getLocation());
        String cmp = locID + " - ";
        // The prefix is stripped only when it is present. For example, locID "A12" with location
        // "A12 - Main St" gives "Main St", and any other label is returned whole.
        return loc.startsWith(cmp) ? loc.substring(cmp.length()) : loc;
    }

    public void setInstances(int instances) {
        this.instances = instances;
    }

    public void setLocID(String locID) {
        this.locID = locID;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
