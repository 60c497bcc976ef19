/*
 * Shows the surveys of the currently selected script as a list, and passes a tapped row to the
 * base class's selectSurvey. The options menu adds a quota-report item. That item starts
 * ApplyActivity using the project, sample point and script held by the SurveyManager singleton,
 * plus the first active profile. It refuses with an error dialog when that profile supports quotas
 * while a sync is running. On refresh, an empty list with at least one active profile sends the
 * activity back one level before the base refresh runs.
 */
package com.cylara.mobiaudit.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.SurveyListAdapter;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

import java.util.ArrayList;

public class InstancesInboxFragment extends BaseInboxFragment implements
		AdapterView.OnItemClickListener, Countable, Labeled
{
	/**
	 * Looks up localized text by its resource-style code through the LocalizationManager
	 * singleton.
	 */
	private String translate(String code)
	{
		return LocalizationManager.getInstance().translate(code);
	}

	/**
	 * Builds a titled error dialog and shows it through the activity's support fragment manager
	 * under the tag "message_error". The error argument may be null, as showErrorMessage passes.
	 */
	private void showErrorDialog(String message, Exception error)
	{
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(translate("R.string.title_error"));
		dialog.setMessage(message);
		dialog.setError(error);
		dialog.setOkButton(translate("R.string.button_ok"));
		dialog.show(getActivity().getSupportFragmentManager(), "message_error");
	}

	private void showErrorMessage(String message)
	{
		showErrorDialog(message, null);
	}

	/**
	 * Needs at least one active profile, because get(0) on an empty ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	private void launchQuotaReport()
	{

		Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);
		// The report is blocked only when both conditions hold. A profile without quota support
		// launches even while syncing.
		if (ProfileStore.getInstance().getById(profile.getId()).isQuotasSupport()
				&& SyncManager.getInstance().running)
		{
			showErrorMessage(translate("R.string.message_error_syncing"));
		} else
		{
			Project project = SurveyManager.getInstance().getProject();
			SamplePoint point = SurveyManager.getInstance().getSamplePoint();

			Script script = SurveyManager.getInstance().getScript();

			// The extras carry the special-page flag, the page type as the enum's name string, the
			// project id as client id, the point's location id, the script id as family id, and
			// the profile id. Each lookup needs SurveyManager's project, point and script to be
			// set by the earlier levels.
			Intent intent = new Intent(getActivity(), ApplyActivity.class);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
			intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE",
					ApplyActivity.SpecialPageType.QUOTA_REPORT_2.name());
			intent.putExtra("EXTRA_KET_CLIENT_ID",
					project.getId());
			intent.putExtra("EXTRA_KET_LOCATION_ID",
					point.getLocID());
			intent.putExtra("EXTRA_KET_FAMILY_ID", script.getId());
			intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());
			// The intent is started from the activity, so the result with request code 10102
			// reaches the activity's onActivityResult, not this fragment's.
			getActivity().startActivityForResult(intent,
					10102);

		}
	}

	@Override
	public int count()
	{
		// Offsets the base class level by 10, so level 3 reports 13.
		return getLevel() + 10;
	}

	@Override
	public String getLabel()
	{
		return LocalizationManager.getInstance().translate("R.string.title_instance");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.instances_list_fragment, menu);

		// findItem depends on the inflated menu resource containing quota_report_button_menu.
		// Otherwise setTitle is called on null.
		MenuItem quotaReportButton = menu.findItem(R.id.quota_report_button_menu);
		quotaReportButton.setTitle(translate("R.string.quota_report"));
		quotaReportButton
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						launchQuotaReport();

						return true;
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		setListAdapter(new SurveyListAdapter(this));
		View view = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(view);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Every adapter item must be a Survey for this cast to hold.
		selectSurvey((Survey) getListAdapter().getItem(position));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// The click listener is attached before the base class finishes its own view setup.
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void refreshContent()
	{
		ArrayList<Profile> profiles = ProfileManager.getInstance()
				.getActiveProfiles();

		// With no active profiles the fragment stays put even when empty. In both cases the base
		// refresh still runs afterwards.
		if (getListAdapter().getCount() == 0 && profiles.size() > 0)
		{
			((MobiAudit) getActivity()).navigateBack(true);
		}

		super.refreshContent();
	}
}
