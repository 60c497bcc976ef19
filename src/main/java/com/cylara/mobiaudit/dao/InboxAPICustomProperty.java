/*
 * Gson-mapped value of one custom property for a survey instance, with a no-argument constructor
 * for deserialization and a four-argument one that sets every field.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class InboxAPICustomProperty {
    /**
     * An int, so a missing propertyID key reads as 0. CustomPropertyMapping holds its property id
     * as a String, so matching the two needs a conversion.
     */
    @SerializedName("propertyID")
    private int propertyID;

    @SerializedName("propertyValue")
    private String propertyValue;

    @SerializedName("surveyInstanceID")
     private String surveyInstanceID;

    @SerializedName("propertyName")
    private String propertyName;

    public InboxAPICustomProperty(){}

    /**
     * Arguments are stored as given with no checks; null strings are kept.
     */
    public InboxAPICustomProperty( int propertyID, String propertyValue, String surveyInstanceID,
    String propertyName ) {
        super();
        this.propertyID = propertyID;
        this.propertyValue = propertyValue;
        this.surveyInstanceID = surveyInstanceID;
        this.propertyName = propertyName;
    }

    public int getPropertyID() {
        return propertyID;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public String getSurveyInstanceID() {
        return surveyInstanceID;
    }

    public void setPropertyID( int propertyID ) {
        this.propertyID = propertyID;
    }

    public void setPropertyName( String propertyName ) {
        this.propertyName = propertyName;
    }

    public void setPropertyValue( String propertyValue ) {
        this.propertyValue = propertyValue;
    }

    public void setSurveyInstanceID( String surveyInstanceID ) {
        this.surveyInstanceID = surveyInstanceID;
    }

}
