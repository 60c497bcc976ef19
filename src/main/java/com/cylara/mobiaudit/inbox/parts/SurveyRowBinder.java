/*
 * Shared row binding for adapters that show one survey as an inbox row. It fills the title,
 * timestamp, status and custom properties, and it shows or hides the submit, accept,
 * returned-to-shopper and submitting indicators from the survey's state. Subclasses call
 * bindActionButtons and then bindSurveyRow on a row inflated from the instance layout. The
 * fragment passed in becomes the click listener for submit and accept, and each button's tag
 * carries its survey so the fragment can tell which row was tapped.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.InboxAPICustomProperty;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.List;

public abstract class SurveyRowBinder extends BaseListAdapter {

  private String localize(String resourceKey) {
    return LocalizationManager.getInstance().translate(resourceKey);
  }

  /**
   * Sets labels only; visibility and listeners are decided per survey in bindSurveyRow.
   */
  protected void bindActionButtons(View v) {
    Button button = (Button) v.findViewById(R.id.surveySubmit);
    button.setText(localize("R.string.button_submit"));
    button = (Button) v.findViewById(R.id.surveyAccept);
    button.setText(localize("R.string.button_accept"));
    button = (Button) v.findViewById(R.id.surveySubmitting);
    button.setText(localize("R.string.button_submit"));
  }

  protected void bindSurveyRow(View v, Survey survey, BaseInboxFragment fragment, String prefix) {
    TextView projectTitle = (TextView) v.findViewById(R.id.projectTitle);
    TextView subTitle = (TextView) v.findViewById(R.id.projectSubTitle);
    TextView customProperties = (TextView) v.findViewById(R.id.customProperties);
    // The prefix is empty for the survey list and "ScriptName - " for a single-instance script
    // row.
    projectTitle.setText(Html.fromHtml(prefix + survey.getIdForInbox()));

    String submittedDate = survey.getTimestampString();
    subTitle.setText(Html.fromHtml(submittedDate));

    Button submitButton = (Button) v.findViewById(R.id.surveySubmit);
    Button acceptButton = (Button) v.findViewById(R.id.surveyAccept);
    View actionsSeparator = v.findViewById(R.id.actions_separator);

    View submittingProgress = v.findViewById(R.id.submittingProgress);

    boolean actions = false;

    // Submit shows when stat is non-null, the survey is not submitting, and either stat is
    // "complete" or sending incomplete is allowed ("1") with a non-empty stat; for example stat
    // "started" shows with "1" and hides with "0".
    if (survey.getStat() != null && (survey.getStat().equals("complete") || ("1".equals(survey.getAllowSendIncomplete()) && !"".equals(survey.getStat()))) && !survey.submitting) {
      submitButton.setVisibility(View.VISIBLE);
      submitButton.setOnClickListener(fragment);
      submitButton.setTag(survey);
      actions = true;
    } else {
      submitButton.setVisibility(View.GONE);
    }

    TextView reply = (TextView) v.findViewById(R.id.surveyReturnedToShopper);
    if (survey.isReturnedToShopper()) {
      reply.setVisibility(View.VISIBLE);
      reply.setText(localize("message_returned_to_shopper"));
    } else {
      reply.setVisibility(View.GONE);
    }

    if (survey.submitting) {
      submittingProgress.setVisibility(View.VISIBLE);
    } else {
      submittingProgress.setVisibility(View.GONE);
    }

    if (survey.isAcceptanceRequired()) {
      acceptButton.setVisibility(View.VISIBLE);
      acceptButton.setOnClickListener(fragment);
      acceptButton.setTag(survey);
      actions = true;
    } else {
      acceptButton.setVisibility(View.GONE);
    }

    // The separator appears only when submit or accept is visible.
    if (actions) {
      actionsSeparator.setVisibility(View.VISIBLE);
    } else {
      actionsSeparator.setVisibility(View.GONE);
    }

    TextView status = (TextView) v.findViewById(R.id.interviewStatus);
    if ("1".equals(survey.getWork())) {
      // For work "1", a saved survey that should submit on completion reads
      // completed-not-uploaded, a saved one that should not reads suspended-not-uploaded, and an
      // unsaved one reads suspended-uploaded.
      status.setText(localize(survey.getSaved() ? (survey.isShouldSubmitOnCompleted() ? "R.string.label_status_completed_not_uploaded" : "R.string.label_status_suspended_not_uploaded") : "R.string.label_status_suspended_uploaded"));
      status.setVisibility(View.VISIBLE);
    } else {
      status.setVisibility(View.GONE);
    }

    List<InboxAPICustomProperty> customPropertiesDAO = survey.getCustomProperties();

    // The line is shown only for a non-empty property list with a non-null formatted string; an
    // empty string still leaves it visible but blank.
    if (customPropertiesDAO != null && customPropertiesDAO.size() > 0) {
      String theCustomProperties = survey.getCustomPropertiesString();

      if (theCustomProperties != null) {
        customProperties.setVisibility(View.VISIBLE);
        customProperties.setText(Html.fromHtml(theCustomProperties));
      } else {
        customProperties.setVisibility(View.GONE);
      }
    } else {
      customProperties.setVisibility(View.GONE);
    }

  }

}
