/*
 * Plain data holder for the survey that was left open: client, family and survey names, a location
 * id, a caller-supplied parameter string and a practice flag. SurveyNotClosedPrefs fills it, turns
 * it into JSON with Gson and later rebuilds it from that JSON, so the field names act as the
 * stored JSON keys.
 */
package com.cylara.mobiaudit.model.surveyNotClosedDetection;

public class OpenSurveyDetails
{
    private String clientName;
    private String familyName;
    private String locationId;

    private String param;
    private String surveyName;

    /**
     * SurveyNotClosedPrefs.saveDetails never sets this, so a record it saved reads back with
     * false.
     */
    private boolean practice;

    public String getClientName()
    {
        return clientName;
    }

    public String getFamilyName()
    {
        return familyName;
    }

    public String getLocationId()
    {
        return locationId;
    }

    public String getParam()
    {
        return param;
    }

    public String getSurveyName()
    {
        return surveyName;
    }

    public boolean isPractice()
    {
        return practice;
    }

    public void setClientName(String clientName)
    {
        this.clientName = clientName;
    }

    public void setFamilyName(String familyName)
    {
        this.familyName = familyName;
    }

    public void setLocationId(String locationId)
    {
        this.locationId = locationId;
    }

    public void setParam(String param)
    {
        this.param = param;
    }

    public void setPractice(boolean practice)
    {
        this.practice = practice;
    }

    public void setSurveyName(String surveyName)
    {
        this.surveyName = surveyName;
    }
}
