/*
 * Holds one opportunity record, filled by Gson from the JSON keys named in @SerializedName, plus
 * local state. Values stay strings as received, and helpers convert them on demand.
 * getDistanceInMilesDouble parses the distance, getLatLng parses the Geography point and caches
 * the result, and isShowAuditorPayRate treats anything but "0" as true. Transient fields are
 * skipped by Gson, but distanceCalced is not transient and so is read and written under its own
 * field name.
 */
package com.cylara.mobiaudit.opportunities.dao;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.cylara.mobiaudit.dao.Profile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailboxRow {
    // items from actual json parsing
    @SerializedName("ProtoSurveyID")
    String ProtoSurveyID;
    @SerializedName("SurveyInstanceID")
    String surveyInstanceId;
    @SerializedName("Title")
    String title;
    @SerializedName("MystLocationCity")
    String locationCity;
    @SerializedName("Currency")
    String currency;
    @SerializedName("PayRate")
    String payRate;
    @SerializedName("Geography")
    String geography;  // "POINT (-3.7051029 40.4231211)"
    @SerializedName("DueDateLocal")
    String dueDateLocal;
    @SerializedName("LocationLogo")
    String locationLogo;
    @SerializedName("MystLocationName")
    String locationName;
    @SerializedName("IsShowAuditorPayRate")
    String isShowAuditorPayRate;
    @SerializedName("DistanceInMiles")
    String distanceInMiles;
    @SerializedName("DistanceUnit")
    String distanceUnit;

    // local attributes
    private transient LatLng latlng;
    /**
     * Set only through setProfile; getProfileId dereferences it.
     */
    private transient Profile profile;
    private transient String applyComment = null;
    /**
     * With a no-arg constructor present, Gson-built rows also start at false here rather than
     * null.
     */
    private transient Boolean applyed = false;

    private Double distanceCalced = null;

    public MailboxRow() {

    }

    public String getApplyComment() {
        return applyComment;
    }

    public Boolean getApplyed() {
        return applyed;
    }

    public String getCurrency() {
        return currency;
    }

    public Double getDistanceCalced() {
        return distanceCalced;
    }

    public String getDistanceInMiles() {
        return distanceInMiles;
    }

    /**
     * Returns null instead of throwing when the string is null or not numeric; for example, "2.5"
     * gives 2.5, and null or "n/a" gives null.
     */
    public Double getDistanceInMilesDouble() {
        Double result = null;
        try {
            result = Double.parseDouble(distanceInMiles);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public String getDueDateLocal() {
        return dueDateLocal;
    }

    public String getGeography() {
        return geography;
    }

    /**
     * Only a successful parse is cached; a null geography or a non-matching string returns null
     * and is parsed again on each call. The pattern accepts signed decimals or integers; for
     * example, "POINT (-3.7051029 40.4231211)" gives longitude -3.7051029 and latitude 40.4231211.
     * Exponents or extra spaces fail to match.
     */
    public LatLng getLatLng() {
        if (latlng != null) return latlng;
        // geography is "POINT (<longitude> <latitude>)"
        Pattern pattern =
                Pattern.compile("POINT \\(([-+]?[0-9]+\\.?[0-9]*) ([-+]?[0-9]+\\.?[0-9]*)\\)");

        // null geographies -- but just punt
        if (this.getGeography() == null) return null;

        Matcher m = pattern.matcher(this.getGeography());


        if (m.find()) {
            String longitude = m.group(1);
            String latitude = m.group(2);

            // Cannot throw here, because the regex groups only ever hold valid numeric forms such
            // as "5", "+5" or "5.".
            double lng = Double.parseDouble(longitude);
            double lat = Double.parseDouble(latitude);

            // LatLng takes latitude first, which is the reverse of the order in the string.
            latlng = new LatLng(lat, lng);

            return latlng;
        } else {
            return null;
        }

    }

    public String getLocationCity() {
        return locationCity;
    }

    public String getLocationLogo() {
        return locationLogo;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getPayRate() {
        return payRate;
    }

    public Profile getProfile() {
        return profile;
    }

    public String getProfileId() {
        // Requires setProfile to have been called with a non-null profile.
        return profile.getId();
    }

    public String getProtoSurveyID() {
        return ProtoSurveyID;
    }

    public String getSurveyInstanceId() {
        return surveyInstanceId;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact value "0" hides the pay rate, so null, a missing key or any other value
     * counts as shown.
     */
    public boolean isShowAuditorPayRate() {
        return !("0".equals(isShowAuditorPayRate));
    }

    public void setApplyComment(String applyComment) {
        this.applyComment = applyComment;
    }

    public void setApplyed(Boolean applyed) {
        this.applyed = applyed;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDistanceCalced(Double distance) {
        this.distanceCalced = distance;
    }

    public void setDistanceInMiles(String distanceInMiles) {
        this.distanceInMiles = distanceInMiles;
    }

    public void setDueDateLocal(String dueDateLocal) {
        this.dueDateLocal = dueDateLocal;
    }

    public void setGeography(String geography) {
        this.geography = geography;
    }

    public void setLocationCity(String locationCity) {
        this.locationCity = locationCity;
    }

    public void setLocationLogo(String locationLogo) {
        this.locationLogo = locationLogo;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public void setPayRate(String payRate) {
        this.payRate = payRate;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void setProtoSurveyID(String protoSurveyID) {
        ProtoSurveyID = protoSurveyID;
    }

    public void setSurveyInstanceId(String surveyInstanceId) {
        this.surveyInstanceId = surveyInstanceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
