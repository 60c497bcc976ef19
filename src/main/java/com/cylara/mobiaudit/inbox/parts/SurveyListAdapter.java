/*
 * Lists the filtered surveys SurveyManager returns. Template surveys appear as a "new interview"
 * row; other surveys get the full survey row through SurveyRowBinder, with the fragment handling
 * submit and accept clicks. Construction registers for change notifications and reports the count
 * to the MobiAudit activity without clearing any selection. Notifications reload the filtered list
 * and redraw while an activity is attached, and they show the fragment's empty state when the list
 * is empty.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.ArrayList;

/**
 * ListAdapter with all available survey as rows.
 * 
 */
public class SurveyListAdapter extends SurveyRowBinder implements SurveyListener {

  private LayoutInflater inflater;

  /**
   * Also passed to bindSurveyRow as the click listener for each row's submit and accept buttons.
   */
  BaseInboxFragment fragment;

  ArrayList<Survey> surveys;

  public SurveyListAdapter(BaseInboxFragment fragment) {
    inflater = LayoutInflater.from(fragment.getActivity());
    this.fragment = fragment;
    surveys = SurveyManager.getInstance().getFilteredSurveys();
    SurveyManager.getInstance().setListener(this);

    ((MobiAudit) this.fragment.getActivity()).setSurveyCount(surveys.size());

  }

  private String localize(String resourceKey) {
    return LocalizationManager.getInstance().translate(resourceKey);
  }

  public Survey getSurvey(int location) {
    return surveys.get(location);
  }

  @Override
  public void onSurveysChanged() {
    surveys = SurveyManager.getInstance().getFilteredSurveys();
    FragmentActivity activity = fragment.getActivity();
    // Without an activity the count and redraw are skipped, but the empty check below still runs.
    if (activity != null) {
      ((MobiAudit) activity).setSurveyCount(surveys.size());
      notifyDataSetChanged();
    }

    if (getCount() == 0) {
      fragment.showEmptyState();
    }
  }

  @Override
  public int getCount() {
    return surveys.size();
  }

  @Override
  public Object getItem(int position) {
    return getSurvey(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they are not stable across list changes.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    Survey survey = getSurvey(position);
    if (survey != null) {
      View v = null;

      if (survey.isTemplate()) {
        v = inflater.inflate(R.layout.instance_list_item_new_interview, null);
        Button createNewButton = (Button) v.findViewById(R.id.lableNewInstance);
        createNewButton.setText(localize("R.string.button_new_interview"));
        // A non-clickable button does not consume the touch, so tapping it reaches the list row's
        // own click handling.
        createNewButton.setClickable(false);
      } else {
        v = inflater.inflate(R.layout.instance_list_item, null);
        bindActionButtons(v);
        bindSurveyRow(v, survey, fragment, "");
      }

      return v;
    }
    return null;
  }

}
