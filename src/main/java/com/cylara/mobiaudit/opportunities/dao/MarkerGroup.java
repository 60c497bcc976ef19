/*
 * Public mutable holder pairing a list of MailboxRow records with one screen Point, one LatLng, a
 * string key and a waitingForImage flag.
 */
package com.cylara.mobiaudit.opportunities.dao;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class MarkerGroup {
    public Point screenPoint = new Point();
    public LatLng geoPoint;

    public ArrayList<MailboxRow> markers = new ArrayList<MailboxRow>();

    public boolean waitingForImage = false;

    public String key = "";

}
