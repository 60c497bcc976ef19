/*
 * Lists the sample points SurveyManager returns, each row showing its location ID as title and its
 * location as subtitle, and reuses the project row layout. Construction clears the sample point
 * and script selections but keeps the project, registers as SurveyManager's listener and reports
 * the count to the MobiAudit activity. Change notifications reload the list, and they update the
 * count and redraw only while an activity is attached. They show the fragment's empty state when
 * the list is empty.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;

import java.util.ArrayList;

/**
 * ListAdapter with all available sample points as rows.
 * 
 */
public class SamplePointListAdapter extends BaseListAdapter implements SurveyListener {

  private LayoutInflater inflater;

  private BaseInboxFragment fragment;

  ArrayList<SamplePoint> samplePoints;

  public SamplePointListAdapter(BaseInboxFragment fragment) {
    SurveyManager.getInstance().setSamplePoint(null);
    SurveyManager.getInstance().setScript(null);
    inflater = LayoutInflater.from(fragment.getActivity());
    this.fragment = fragment;
    samplePoints = SurveyManager.getInstance().getSamplePoints();
    // From here on, changes in SurveyManager call onSurveysChanged.
    SurveyManager.getInstance().setListener(this);

    ((MobiAudit) this.fragment.getActivity()).setSurveyCount(samplePoints.size());

  }

  public SamplePoint getSamplePoint(int location) {
    return samplePoints.get(location);
  }

  @Override
  public void onSurveysChanged() {
    samplePoints = SurveyManager.getInstance().getSamplePoints();
    FragmentActivity activity = fragment.getActivity();

    // A detached fragment has no activity, so the count and redraw are skipped; the empty-state
    // check still runs.
    if (activity != null) {
      ((MobiAudit) activity).setSurveyCount(samplePoints.size());
      notifyDataSetChanged();
    }

    if (getCount() == 0) {
      fragment.showEmptyState();
    }
  }

  @Override
  public int getCount() {
    return samplePoints.size();
  }

  @Override
  public Object getItem(int position) {
    return getSamplePoint(position);
  }

  @Override
  public long getItemId(int position) {
    // Ids are positions, so they shift when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    // A new row is inflated every call; the recycled view is not reused.
    View v = inflater.inflate(R.layout.project_list_item, null);
    TextView title = (TextView) v.findViewById(R.id.projectTitle);
    TextView subTitle = (TextView) v.findViewById(R.id.projectSubTitle);

    SamplePoint sp = getSamplePoint(position);

    // Both values are parsed as HTML, so markup or entities in them render as formatted text.
    title.setText(Html.fromHtml(sp.getLocID()));
    subTitle.setText(Html.fromHtml(sp.getLocationUnescaped()));

    return v;
  }

}
