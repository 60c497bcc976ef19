package com.cylara.mobiaudit.inbox.parts;

import android.view.LayoutInflater;

import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.SurveyManager;

/**
 * The survey inbox rows with only title, location, status and buttons: no client, dates or
 * custom properties.
 */
public class BasicSurveyAdapter extends StandardSurveyAdapter {

  public BasicSurveyAdapter(LayoutInflater inflater, SurveyManager surveyManager, SurveyInboxFragment fragment) {
    super(inflater, surveyManager, fragment);
  }

  @Override
  protected boolean showsDates() {
    return false;
  }
}
