/*
 * Lists the projects SurveyManager returns, showing each name and sample-point count, with closed
 * projects disabled, dimmed and labelled in red. Creating the adapter clears the project, sample
 * point and script selections, registers it as SurveyManager's listener and reports the project
 * count to the hosting MobiAudit activity, which must be attached at that moment. Each change
 * notification re-reads the list, updates the count, redraws the rows and asks the fragment for
 * its empty state when nothing is left.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;
import com.cylara.mobiaudit.model.LocalizationManager;

import java.util.ArrayList;

/**
 * ListAdapter with all available projects as rows
 * 
 */
public class ProjectListAdapter extends BaseListAdapter implements SurveyListener {

  private LayoutInflater inflater;

  /**
   * Constant 0.5 alpha with zero duration and fillAfter, so starting it simply holds a row at half
   * opacity rather than fading it.
   */
  protected AlphaAnimation fadeAnimation = new AlphaAnimation(0.5F, 0.5F);

  private BaseInboxFragment fragment;

  ArrayList<Project> projects;

  public ProjectListAdapter(BaseInboxFragment fragment) {
    super();
    fadeAnimation.setDuration(0);
    fadeAnimation.setFillAfter(true);
    // Opening the project list resets every deeper selection, so nothing chosen earlier carries
    // into the next pick.
    SurveyManager.getInstance().setProject(null);
    SurveyManager.getInstance().setSamplePoint(null);
    SurveyManager.getInstance().setScript(null);
    inflater = LayoutInflater.from(fragment.getActivity());
    this.fragment = fragment;
    projects = SurveyManager.getInstance().getProjects();
    SurveyManager.getInstance().setListener(this);

    ((MobiAudit) this.fragment.getActivity()).setSurveyCount(projects.size());
  }

  private String localize(String resourceKey) {
    return LocalizationManager.getInstance().translate(resourceKey);
  }

  public Project getProject(int location) {
    return projects.get(location);
  }

  @Override
  public void onSurveysChanged() {
    projects = SurveyManager.getInstance().getProjects();
    FragmentActivity activity = fragment.getActivity();

    // The fragment may be detached when a notification arrives; the count and rows are then left
    // alone, but the empty check below still runs.
    if (activity != null) {
      ((MobiAudit) activity).setSurveyCount(projects.size());
      notifyDataSetChanged();
    }

    if (getCount() == 0) {
      fragment.showEmptyState();
    }
  }

  @Override
  public int getCount() {
    return projects.size();
  }

  @Override
  public Object getItem(int position) {
    return getProject(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they are not stable when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // A fresh row is inflated on every call and the recycled view is ignored, so no enabled state
    // or animation leaks between rows.
    View v = inflater.inflate(R.layout.project_list_item, null);

    TextView title = (TextView) v.findViewById(R.id.projectTitle);
    TextView subTitle = (TextView) v.findViewById(R.id.projectSubTitle);

    Project p = getProject(position);
    title.setText(Html.fromHtml(p.getNameUnescaped()));

    // The translated label is followed by a space and the count, so a project with 12 sample
    // points ends in " 12".
    String subtitle = String.format(localize("R.string.label_sample_points") + " %d", p.getSamplePoints());
    subTitle.setText(subtitle);

    if (p.isClosed()) {
      v.setEnabled(false);
      // Closed projects replace the sample-point line with the red closed label.
      subTitle.setText(Html.fromHtml("<font color='red'>" + localize("R.string.lable_closed_project") + "</font>"));
      v.startAnimation(fadeAnimation);
    } else {
      v.setEnabled(true);
      v.clearAnimation();
    }

    return v;
  }

}
