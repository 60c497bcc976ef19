/*
 * Dialog fragment that shows a survey's client, name, location and ID, with buttons to start or
 * resume it, to start it in practice mode after a confirmation, or to cancel. setSurvey and
 * setListener must be called before the dialog is shown: without a survey it dismisses itself in
 * onCreateView, and both start paths call listener.startSurvey. onCreateDialog sizes the window,
 * and onCreateView builds the content and applies the survey's rules to the buttons.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatDialog;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.DateUtil;
import com.cylara.mobiaudit.util.StringUtils;

/**
 * Dialog that allows one to start interview, in practice mode or to cancel action.
 * 
 */
public class StartSurveyDialog extends DialogFragment {

  /**
   * Supplied through setSurvey; while it is null, onCreateView dismisses the dialog and returns no
   * view.
   */
  private Survey survey;

  /**
   * Receives the start request; it must be set before either start button is pressed.
   */
  private BaseInboxFragment listener;

  private String localize(String resourceKey) {
    return LocalizationManager.getInstance().translate(resourceKey);
  }

  private void bindButtonLabels(View view) {
    Button bStart = (Button) view.findViewById(R.id.buttonStart);
    Button bPractice = (Button) view.findViewById(R.id.buttonPractice);
    Button bCancel = (Button) view.findViewById(R.id.buttonCancel);
    bStart.setText(localize("R.string.button_start"));
    bPractice.setText(localize("R.string.button_practice"));
    bCancel.setText(localize("R.string.button_cancel"));
  }

  /**
   * Practice mode needs a second confirmation; only its positive button starts the survey, in
   * practice mode, and the listener is set through the ConfirmDialog class rather than the
   * instance.
   */
  protected void confirmPractice() {
    ConfirmDialog dialog = ConfirmDialog.newInstance();
    dialog.setTitle(localize("R.string.title_warning"));
    dialog.setMessage(localize("R.string.message_enter_practice"));
    dialog.setOkText(localize("R.string.button_ok"));
    dialog.setCancelText(localize("R.string.button_cancel"));
    ConfirmDialog.setPositiveListener(new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        startSurvey(true);
      }
    });
    dialog.show(getFragmentManager(), "CONFIRM_PRACTICE");

  }

  public void setSurvey(Survey survey) {
    this.survey = survey;
  }

  public void setListener(BaseInboxFragment fragment) {
    listener = fragment;
  }

  /**
   * Hands the survey and mode to the inbox fragment with null as the third argument, then closes
   * this dialog.
   */
  protected void startSurvey(boolean practiceMode) {
    listener.startSurvey(survey, practiceMode, null);
    this.dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MobiAuditApplication.getInstance().flush();
    Dialog dialog = new AppCompatDialog(getActivity(), R.style.MyDialogNoTitleStyle);

    int maxWidth = getResources().getDimensionPixelSize(R.dimen.dialog_version_conflict_max_width);
    // Width is 90% of the activity window, capped at the dimension; for example a 1080 px window
    // gives 972, or maxWidth if that is smaller.
    int computedWidth = (int) (getActivity().getWindow().getDecorView().getWidth() * 0.9);
    dialog.getWindow().setLayout(computedWidth > maxWidth ? maxWidth : computedWidth, ViewGroup.LayoutParams.WRAP_CONTENT);

    // hide default title
    View titleView = dialog.findViewById(R.id.title);
    // The no-title style may still supply a title view; it is hidden when present.
    if (titleView != null) {
      titleView.setVisibility(View.GONE);
    }

    return dialog;

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (survey == null) {
      dismiss();
      return null;
    }

    View view = inflater.inflate(R.layout.start_survey_dialog, container, false);

    bindButtonLabels(view);

    // fill in labels
    TextView projectTitle = (TextView) view.findViewById(R.id.projectTitle);
    TextView surveyTitle = (TextView) view.findViewById(R.id.surveyTitle);
    TextView surveyLocation = (TextView) view.findViewById(R.id.surveyLocation);
    TextView surveyID = (TextView) view.findViewById(R.id.surveyID);
    projectTitle.setText(Html.fromHtml(StringUtils.unescapeAndEncode(survey.getClientName())));
    surveyTitle.setText(Html.fromHtml(survey.getEscapedName()));
    surveyLocation.setText(Html.fromHtml(survey.getLocid() + " - " + survey.getEscapedLocation()));
    surveyID.setText(survey.getIdForInbox());

    Button buttonStart = (Button) view.findViewById(R.id.buttonStart);
    Button buttonPractice = (Button) view.findViewById(R.id.buttonPractice);

    // A template whose start date has not passed keeps Start disabled and shows the formatted
    // start date in a warning. Practice is still governed only by isAllowPracticeMode.
    if (survey.isTemplate() && !survey.isStartDatePassed()) {
      buttonStart.setEnabled(false);
      MessageDialog messageDialog = MessageDialog.newInstance();
      messageDialog.setTitle(localize("R.string.title_warning"));
      messageDialog.setMessage(String.format(localize("R.string.message_future_start_date"), DateUtil.formatDate(survey.getStartUtcDate())));
      messageDialog.setOkButton(localize("R.string.button_ok"));
      messageDialog.show(getActivity().getSupportFragmentManager(), "SURVEY_START_DATE_FUTURE");
    }

    if ("1".equals(survey.getWork())) {
      // Only the label changes; the button still calls startSurvey(false).
      buttonStart.setText(localize("R.string.button_resume"));
    }

    if (!survey.isAllowPracticeMode()) {
      // INVISIBLE rather than GONE keeps the button's space, so the other buttons stay in place.
      buttonPractice.setVisibility(Button.INVISIBLE);
    }

    buttonStart.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        startSurvey(false);
      }
    });

    buttonPractice.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        confirmPractice();
      }
    });

    Button buttonCancel = (Button) view.findViewById(R.id.buttonCancel);
    buttonCancel.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    return view;

  }

}
