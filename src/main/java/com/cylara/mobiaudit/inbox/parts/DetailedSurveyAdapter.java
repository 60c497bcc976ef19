package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;
import com.cylara.mobiaudit.util.DateUtil;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Date;

/**
 * The survey inbox rows, one per filtered and sorted survey of SurveyManager: title, client,
 * location, dates, status and custom properties, with the open / open returned / create new /
 * certificate / decline buttons, each tagged with its survey and handled by the fragment.
 * StandardSurveyAdapter and BasicSurveyAdapter show less of the same row.
 */
public class DetailedSurveyAdapter extends BaseListAdapter implements SurveyListener {

  protected final LayoutInflater inflater;

  protected final SurveyManager surveyManager;

  protected final SurveyInboxFragment fragment;

  /**
   * The fragment registers the adapter as SurveyManager's listener itself (in onCreateView and
   * onResume).
   */
  public DetailedSurveyAdapter(LayoutInflater inflater, SurveyManager surveyManager, SurveyInboxFragment fragment) {
    this.inflater = inflater;
    this.surveyManager = surveyManager;
    this.fragment = fragment;
    FragmentActivity activity = fragment.getActivity();
    if (activity instanceof MobiAudit) {
      ((MobiAudit) activity).setSurveyCount(surveyManager.getSurveyCount());
    }
  }

  /** Whether rows show the client and the due / planned / start dates. */
  protected boolean showsDates() {
    return true;
  }

  /** Whether rows show the survey's custom properties. */
  protected boolean showsDetails() {
    return true;
  }

  public Survey getSurvey(int position) {
    return surveyManager.getSurvey(position);
  }

  @Override
  public void onSurveysChanged() {
    FragmentActivity activity = fragment.getActivity();
    // A detached fragment skips the count and the redraw.
    if (activity instanceof MobiAudit) {
      ((MobiAudit) activity).setSurveyCount(getCount());
      notifyDataSetChanged();
    }
    if (getCount() == 0) {
      fragment.showEmptyState();
    }
  }

  @Override
  public int getCount() {
    return surveyManager.getSurveyCount();
  }

  @Override
  public Object getItem(int position) {
    return getSurvey(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // All rows share one layout, so a recycled row is rebound completely.
    View v = convertView != null ? convertView : inflater.inflate(R.layout.inbox_survey_item, parent, false);
    Survey survey = getSurvey(position);

    TextView title = (TextView) v.findViewById(R.id.surveyTitle);
    title.setText(Html.fromHtml(survey.getEscapedName()));

    TextView location = (TextView) v.findViewById(R.id.surveyLocation);
    String locationText = survey.getEscapedLocation();
    if (survey.getLocid() != null && survey.getLocid().length() > 0) {
      locationText = TextUtils.htmlEncode(survey.getLocid()) + " - " + locationText;
    }
    if (survey.getCity() != null && survey.getCity().length() > 0) {
      locationText += ", " + StringUtils.unescapeAndEncode(survey.getCity());
    }
    location.setText(Html.fromHtml(locationText));

    TextView client = (TextView) v.findViewById(R.id.surveyClient);
    TextView dates = (TextView) v.findViewById(R.id.surveyDates);
    String datesText = showsDates() ? buildDates(survey) : "";
    if (showsDates() && survey.getClientName() != null) {
      client.setText(Html.fromHtml(StringUtils.unescapeAndEncode(survey.getClientName())));
      client.setVisibility(View.VISIBLE);
    } else {
      client.setVisibility(View.GONE);
    }
    if (datesText.length() > 0) {
      dates.setText(Html.fromHtml(datesText));
      dates.setVisibility(View.VISIBLE);
    } else {
      dates.setVisibility(View.GONE);
    }

    bindStatus((TextView) v.findViewById(R.id.interviewStatus), survey);

    TextView customProperties = (TextView) v.findViewById(R.id.customProperties);
    String properties = showsDetails() ? survey.getCustomPropertiesString() : null;
    if (properties != null) {
      customProperties.setText(Html.fromHtml(properties));
      customProperties.setVisibility(View.VISIBLE);
    } else {
      customProperties.setVisibility(View.GONE);
    }

    bindButtons(v, survey);

    // Grayed surveys ignore clicks (see SurveyInboxFragment.onClick), so they are shown faded.
    v.setAlpha(survey.grayed ? 0.5f : 1f);
    return v;
  }

  /** Due (red when overdue), planned and a future start date, one per line. */
  private String buildDates(Survey survey) {
    StringBuilder text = new StringBuilder();
    Date due = survey.getDueUtcDate();
    if (due != null) {
      String line = TextUtils.htmlEncode(LocalizationManager.getInstance().translate("R.string.label_due_date") + " " + DateUtil.formatDate(due));
      text.append(due.before(new Date()) ? "<font color='red'>" + line + "</font>" : line);
    }
    Date planned = survey.getPlannedDate();
    if (planned != null) {
      if (text.length() > 0) {
        text.append("<br>");
      }
      text.append(TextUtils.htmlEncode(LocalizationManager.getInstance().translate("R.string.label_planned_date") + " " + DateUtil.formatDate(planned)));
    }
    if (!survey.isStartDatePassed()) {
      if (text.length() > 0) {
        text.append("<br>");
      }
      text.append(TextUtils.htmlEncode(LocalizationManager.getInstance().translate("R.string.label_start_date") + " " + DateUtil.formatDate(survey.getStartUtcDate())));
    }
    return text.toString();
  }

  /** Returned to shopper, or for surveys with work "1" the saved / uploaded state. */
  private void bindStatus(TextView status, Survey survey) {
    String text = null;
    if (survey.isReturnedToShopper()) {
      text = LocalizationManager.getInstance().translate("R.string.message_returned_to_shopper");
    } else if ("1".equals(survey.getWork())) {
      text = survey.getSaved()
          ? (survey.isShouldSubmitOnCompleted()
              ? LocalizationManager.getInstance().translate("R.string.label_status_completed_not_uploaded")
              : LocalizationManager.getInstance().translate("R.string.label_status_suspended_not_uploaded"))
          : LocalizationManager.getInstance().translate("R.string.label_status_suspended_uploaded");
    }
    if (text != null) {
      status.setText(text);
      status.setVisibility(View.VISIBLE);
    } else {
      status.setVisibility(View.GONE);
    }
  }

  /**
   * Exactly one of create new (templates), certificate (certification required), open returned
   * (returned to shopper) and open; decline for everything but templates. While a survey is
   * submitting only the progress shows.
   */
  private void bindButtons(View v, Survey survey) {
    Button open = bindButton(v, R.id.surveyOpen, survey);
    Button openReturned = bindButton(v, R.id.surveyOpenReturned, survey);
    Button createNew = bindButton(v, R.id.surveyCreateNew, survey);
    Button certOpen = bindButton(v, R.id.buttonCertOpen, survey);
    Button decline = bindButton(v, R.id.declineButton, survey);

    String openLabel;
    if (survey.isAcceptanceRequired()) {
      openLabel = LocalizationManager.getInstance().translate("R.string.button_accept");
    } else if ("1".equals(survey.getWork())) {
      openLabel = LocalizationManager.getInstance().translate("R.string.button_resume");
    } else {
      openLabel = LocalizationManager.getInstance().translate("R.string.button_start");
    }
    open.setText(openLabel);
    openReturned.setText(LocalizationManager.getInstance().translate("R.string.button_resume"));
    createNew.setText(LocalizationManager.getInstance().translate("R.string.button_new_interview"));
    certOpen.setText(LocalizationManager.getInstance().translate("R.string.button_certificate"));
    decline.setText(LocalizationManager.getInstance().translate("R.string.button_decline"));

    boolean submitting = survey.submitting;
    boolean template = survey.isTemplate();
    boolean certify = !template && survey.isCertificationRequired();
    boolean returned = !template && !certify && survey.isReturnedToShopper();

    createNew.setVisibility(!submitting && template ? View.VISIBLE : View.GONE);
    certOpen.setVisibility(!submitting && certify ? View.VISIBLE : View.GONE);
    openReturned.setVisibility(!submitting && returned ? View.VISIBLE : View.GONE);
    open.setVisibility(!submitting && !template && !certify && !returned ? View.VISIBLE : View.GONE);
    decline.setVisibility(!submitting && !template ? View.VISIBLE : View.GONE);

    v.findViewById(R.id.submittingProgress).setVisibility(submitting ? View.VISIBLE : View.GONE);
  }

  private Button bindButton(View v, int id, Survey survey) {
    Button button = (Button) v.findViewById(id);
    button.setTag(survey);
    button.setOnClickListener(fragment);
    return button;
  }
}
