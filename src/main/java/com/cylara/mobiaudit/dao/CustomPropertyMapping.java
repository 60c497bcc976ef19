/*
 * Gson-mapped record linking a custom property id and name to a question id and a source string;
 * the short JSON keys propID, propName, qID and src map to the longer field names.
 */
package com.cylara.mobiaudit.dao;

import com.google.gson.annotations.SerializedName;

public class CustomPropertyMapping {
    @SerializedName("propID")
    private String propertyId;

    @SerializedName("propName")
    private String propertyName;

    /**
     * Read from the JSON key qID; the field can be renamed without breaking the mapping as long as
     * the annotation stays.
     */
    @SerializedName("qID")
    private String questionId;

    @SerializedName("src")
    private String source;

    public String getPropertyId() {
        return propertyId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getSource() {
        return source;
    }

    public void setPropertyId( String propertyId ) {
        this.propertyId = propertyId;
    }

    public void setPropertyName( String propertyName ) {
        this.propertyName = propertyName;
    }

    public void setQuestionId( String questionId ) {
        this.questionId = questionId;
    }

    public void setSource( String source ) {
        this.source = source;
    }
}
