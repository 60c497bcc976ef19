/*
 * Holds an ordered list of surveys and reads it by position; getSurvey and getSurveyCount both go
 * through getSurveyList.
 */
package com.cylara.mobiaudit.model;

import com.cylara.mobiaudit.dao.Survey;

import java.util.ArrayList;

public class SurveyList
{
	private ArrayList<Survey> surveys = new ArrayList<Survey>();


	public Survey getSurvey(final int position)
	{
		return getSurveyList().get(position);
	}


	public int getSurveyCount()
	{
		return getSurveyList().size();
	}

	public ArrayList<Survey> getSurveyList() {
		return surveys;
	}
}
