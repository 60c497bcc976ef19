/*
 * Formats one location reading as question;lat;lon;acc;time| with null numbers left blank. For
 * example, q1, 1.5, null, 10, 5 gives q1;1.5;;10;5|, and a null question or time prints as null.
 */
package com.cylara.mobiaudit.dao;

public class GeoLocation {
    public String  question, instance;

    public Integer acc;

    public Float   lat, lon;

    public Long    time;

    public String getGeoString() {
        String geoString = "";

        geoString += question + ";";

        if( lat != null && !lat.equals( "" ) ) {
            geoString += lat;
        }

        geoString += ";";

        if( lon != null && !lon.equals( "" ) ) {
            geoString += lon;
        }
        geoString += ";";

        if( acc != null && !acc.equals( "" ) ) {
            geoString += acc;
        }

        geoString += ";";

        geoString += time + "|";

        return geoString;
    }

}
