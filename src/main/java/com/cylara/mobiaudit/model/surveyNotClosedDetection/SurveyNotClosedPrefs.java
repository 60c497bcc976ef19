/*
 * Remembers at most one open survey in a shared-preferences file. saveDetails writes a profile id,
 * a survey id and the details as JSON, hasOpenSurvey and the getters read them back, and
 * clearSurvey wipes all three. Each call opens the preferences again through getPrefs, so no state
 * is held beyond the Context.
 */
package com.cylara.mobiaudit.model.surveyNotClosedDetection;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.dao.Survey;

public class SurveyNotClosedPrefs
{
    Context context;

    public SurveyNotClosedPrefs(Context ctx)
    {
        context = ctx;
    }

    private SharedPreferences getPrefs()
    {
        // Every method reads and writes this one named file; MODE_MULTI_PROCESS asks the platform
        // to recheck the file when other processes of the app may have changed it.
        return context.getSharedPreferences("SurveyNotClosedDetection", Context.MODE_MULTI_PROCESS);
    }

    public void saveDetails(String profileId, String surveyId, Survey survey, String param)
    {
        OpenSurveyDetails details = new OpenSurveyDetails();
        details.setClientName(survey.getClientNameUnescaped());
        details.setFamilyName(survey.getFamilyNameUnescaped());
        details.setLocationId(survey.getLocid());
        details.setSurveyName(survey.getUnescapedName());
        details.setParam(param);

        String detailsAsString;
        Gson g = new GsonBuilder().create();
        detailsAsString = g.toJson(details);

        // commit writes synchronously, so the three keys are stored before the method returns; a
        // second save replaces the first record.
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString("PROFILE_ID", profileId)
            .putString("SURVEY_ID", surveyId)
            .putString("SURVEY_DETAILS", detailsAsString).commit();
    }

    public boolean hasOpenSurvey()
    {
        SharedPreferences prefs = getPrefs();

        String profileId = prefs.getString("PROFILE_ID", null);
        String surveyId = prefs.getString("SURVEY_ID", null);

        // Either id alone is enough to count as open.
        return (profileId != null || surveyId != null);
    }

    public void clearSurvey()
    {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null for a key removes it, so afterwards hasOpenSurvey is false and
        // getSurveyDetails returns null.
        editor.putString("PROFILE_ID", null)
            .putString("SURVEY_ID", null)
            .putString("SURVEY_DETAILS", null).commit();
    }

    public String getProfileId()
    {
        return getPrefs().getString("PROFILE_ID", null);
    }

    public String getSurveyId()
    {
        return getPrefs().getString("SURVEY_ID", null);
    }

    public OpenSurveyDetails getSurveyDetails()
    {
        SharedPreferences prefs = getPrefs();

        String detailsAsString = prefs.getString("SURVEY_DETAILS", null);

        // No record was saved, or it was cleared.
        if (detailsAsString == null)
        {
            return null;
        }

        Gson g = new GsonBuilder().create();
        return g.fromJson(detailsAsString, OpenSurveyDetails.class);
    }
}
