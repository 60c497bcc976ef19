/*
 * Lists projects and opens the next inbox level for a tapped project that is not closed. Before
 * doing so, it stores that project in the SurveyManager singleton. Application data is loaded
 * before the ProjectListAdapter is built, so the adapter starts from loaded data.
 */
package com.cylara.mobiaudit.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.ProjectListAdapter;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;

public class ProjectsInboxFragment extends BaseInboxFragment implements AdapterView.OnItemClickListener, Countable, Labeled
{

	@Override
	public int count()
	{
		// Offsets the base class level by 10, so level 1 reports 11.
		return getLevel() + 10;
	}

	@Override
	public String getLabel()
	{
		return LocalizationManager.getInstance().translate("R.string.title_projects");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		MobiAuditApplication.getInstance().loadData();
		setListAdapter(new ProjectListAdapter(this));
		View v = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(v);
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Project p = (Project) getListAdapter().getItem(position);
		// A tap on a closed project does nothing and gives no feedback.
		if (!p.isClosed())
		{
			// The project is stored before openLevel so the next level can read it from
			// SurveyManager.
			SurveyManager.getInstance().setProject(p);
			((MobiAudit) getActivity()).openLevel(getLevel());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}
}
