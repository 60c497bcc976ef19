/*
 * Lists the scripts SurveyManager returns and picks one of two layouts per row. A script with
 * exactly one non-template instance is shown as that instance's full survey row through
 * SurveyRowBinder, with the script name as a title prefix and the fragment handling its buttons.
 * Any other script gets a title-only row. Construction clears only the script selection, registers
 * for change notifications and reports the count to the MobiAudit activity.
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
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.SurveyManager.SurveyListener;

import java.util.ArrayList;

/**
 * ListAdapter with all available scripts as rows.
 * 
 */
public class ScriptListAdapter extends SurveyRowBinder implements SurveyListener {

  private LayoutInflater inflater;

  private BaseInboxFragment fragment;

  ArrayList<Script> scripts;

  public ScriptListAdapter(BaseInboxFragment fragment) {
    SurveyManager.getInstance().setScript(null);
    inflater = LayoutInflater.from(fragment.getActivity());
    this.fragment = fragment;
    scripts = SurveyManager.getInstance().getScripts();
    SurveyManager.getInstance().setListener(this);

    ((MobiAudit) this.fragment.getActivity()).setSurveyCount(scripts.size());

  }

  public Script getScript(int location) {
    return scripts.get(location);
  }

  @Override
  public void onSurveysChanged() {
    scripts = SurveyManager.getInstance().getScripts();
    FragmentActivity activity = fragment.getActivity();

    // Count and redraw need an attached activity; the empty-state check runs either way.
    if (activity != null) {
      ((MobiAudit) activity).setSurveyCount(scripts.size());
      notifyDataSetChanged();
    }

    if (getCount() == 0) {
      fragment.showEmptyState();
    }
  }

  @Override
  public int getCount() {
    return scripts.size();
  }

  @Override
  public Object getItem(int position) {
    return getScript(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View view, ViewGroup parent) {
    View v;

    Script script = getScript(position);

    // A single real instance skips a level: its title becomes, for example, "Audit - " followed by
    // the instance's inbox ID.
    if (script.isWithOneInstanceThatIsNotTemplate()) {

      // single instance
      v = inflater.inflate(R.layout.instance_list_item, null);
      bindActionButtons(v);
      bindSurveyRow(v, script.getFirstInstance(), fragment, script.getNameUnescaped() + " - ");
    } else {
      v = inflater.inflate(R.layout.project_list_item, null);

      TextView title = (TextView) v.findViewById(R.id.projectTitle);
      TextView subTitle = (TextView) v.findViewById(R.id.projectSubTitle);

      title.setText(Html.fromHtml(script.getNameUnescaped()));
      // The project layout's subtitle is hidden, leaving only the script name.
      subTitle.setVisibility(View.GONE);
    }

    return v;
  }

}
