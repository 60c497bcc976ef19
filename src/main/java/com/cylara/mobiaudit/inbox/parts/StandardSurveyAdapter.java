/*
 * Inbox row adapter that behaves like DetailedSurveyAdapter in every respect except that
 * showsDetails answers false, so each row leaves out the details part.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.view.LayoutInflater;

import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.SurveyManager;

/**
 * The survey inbox rows without the custom properties.
 */
public class StandardSurveyAdapter extends DetailedSurveyAdapter {

  public StandardSurveyAdapter(LayoutInflater inflater, SurveyManager surveyManager, SurveyInboxFragment fragment) {
    super(inflater, surveyManager, fragment);
  }

  @Override
  protected boolean showsDetails() {
    return false;
  }
}
