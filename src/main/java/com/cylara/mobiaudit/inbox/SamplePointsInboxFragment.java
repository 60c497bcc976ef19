/*
 * Lists sample points. A tap stores the chosen point in the SurveyManager singleton and then asks
 * the activity to open the next level. When a refresh finds the list empty, it navigates back
 * before the base refresh runs.
 */
package com.cylara.mobiaudit.inbox;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.SamplePointListAdapter;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;

public class SamplePointsInboxFragment extends BaseInboxFragment implements AdapterView.OnItemClickListener, Countable, Labeled
{

	public int count()
	{
		// Offsets the base class level by 10.
		return getLevel() + 10;
	}

	public String getLabel()
	{
		return LocalizationManager.getInstance().translate("R.string.title_sample_points");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setListAdapter(new SamplePointListAdapter(this));
		View v = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(v);
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Setting the point before openLevel lets the next level read it from SurveyManager.
		SurveyManager.getInstance().setSamplePoint((SamplePoint) getListAdapter().getItem(position));
		((MobiAudit) getActivity()).openLevel(getLevel());
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void refreshContent()
	{
		// An empty list sends the activity back one level, yet super.refreshContent is still
		// called.
		if (getListAdapter().getCount() == 0)
		{
			((MobiAudit) getActivity()).navigateBack(true);
		}
		super.refreshContent();
	}
}
