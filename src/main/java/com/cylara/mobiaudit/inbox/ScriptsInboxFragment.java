/*
 * Lists the scripts for the selected project and sample point. Tapping a script with exactly one
 * non-template instance opens that survey directly. Any other script is stored in SurveyManager
 * and the next level opens. The options menu offers backcheck, progress report and self-assign.
 * Each starts ApplyActivity with the current project, sample point and first active profile.
 * Progress report and self-assign also pass a page type. Progress report is refused for a
 * quota-capable profile while a sync runs. An empty list on refresh navigates back.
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
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Project;
import com.cylara.mobiaudit.dao.SamplePoint;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.ScriptListAdapter;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.sync.SyncManager;

public class ScriptsInboxFragment extends BaseInboxFragment implements
		AdapterView.OnItemClickListener, Countable, Labeled
{

	/**
	 * Looks up localized text by its resource-style code through LocalizationManager.
	 */
	private String translate(String code)
	{
		return LocalizationManager.getInstance().translate(code);
	}

	/**
	 * Shared launcher for the typed special pages. Unlike the instance level's quota report, it
	 * sends no family id, because no script is chosen at this level. It requires an active
	 * profile, and SurveyManager's project and sample point must be set.
	 */
	private void launchApply(ApplyActivity.SpecialPageType type)
	{
		Project project = SurveyManager.getInstance().getProject();
		SamplePoint point = SurveyManager.getInstance().getSamplePoint();

		Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);

		Intent intent = new Intent(getActivity(), ApplyActivity.class);
		intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
		intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", type.name());
		intent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
		intent.putExtra("EXTRA_KET_LOCATION_ID", point.getLocID());
		intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());

		// Started from the activity, so the 10102 result goes to the activity's onActivityResult.
		getActivity().startActivityForResult(intent,
				10102);

	}

	/**
	 * Shows an error dialog titled and buttoned in the current language. The error argument may be
	 * null.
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

	public int count()
	{
		// Offsets the base class level by 10.
		return getLevel() + 10;
	}

	/**
	 * Sends the same ids as launchApply but no page-type extra. ApplyActivity receives only the
	 * special-page flag without a type.
	 */
	private void launchBackcheck()
	{
		Project project = SurveyManager.getInstance().getProject();
		SamplePoint point = SurveyManager.getInstance().getSamplePoint();
		Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);

		Intent intent = new Intent(getActivity(), ApplyActivity.class);
		intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
		intent.putExtra("EXTRA_KET_CLIENT_ID", project.getId());
		intent.putExtra("EXTRA_KET_LOCATION_ID", point.getLocID());
		intent.putExtra("EXTRAKEY_PROFILE_ID", profile.getId());

		getActivity().startActivityForResult(intent,
				10102);
	}

	private void launchProgressReport()
	{
		// Blocks only when the first active profile supports quotas and a sync is running. This
		// level uses QUOTA_REPORT_1, while the instance level uses QUOTA_REPORT_2.
		Profile profile = ProfileManager.getInstance().getActiveProfiles().get(0);
		if (ProfileStore.getInstance().getById(profile.getId()).isQuotasSupport()
				&& SyncManager.getInstance().running)
		{
			showErrorMessage(translate("R.string.message_error_syncing"));
		} else
		{
			launchApply(ApplyActivity.SpecialPageType.QUOTA_REPORT_1);
		}
	}

	private void launchSelfAssign()
	{
		// Self-assign has no sync check and goes straight to the launcher.
		launchApply(ApplyActivity.SpecialPageType.SELF_ASSIGN);
	}

	public String getLabel()
	{
		return LocalizationManager.getInstance().translate("R.string.title_scripts");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.scripts_list_fragment, menu);

		// Each item is looked up by id in the inflated scripts menu, titled in the current
		// language, and given a handler that returns true to consume the click.
		MenuItem backcheckButton = menu.findItem(R.id.backcheck_button_menu);
		backcheckButton.setTitle(translate("R.string.backcheck_button"));
		backcheckButton
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						launchBackcheck();
						return true;
					}
				});

		// This item reuses the quota_report_button_menu id from the instance level's menu, with a
		// different title and action.
		MenuItem progressReportButton = menu.findItem(R.id.quota_report_button_menu);
		progressReportButton.setTitle(translate("R.string.progress_report"));
		progressReportButton
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						launchProgressReport();
						return true;
					}
				});

		MenuItem selfAssignButton = menu.findItem(R.id.self_assign_button_menu);
		selfAssignButton.setTitle(translate("title_self_assign"));
		selfAssignButton
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(MenuItem item)
					{
						launchSelfAssign();
						return true;

					}
				});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Data is loaded before the adapter is built, as at the project level.
		MobiAuditApplication.getInstance().loadData();
		setListAdapter(new ScriptListAdapter(this));
		View v = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(v);
		return v;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// Every adapter item must be a Script for this cast to hold.
		Script script = (Script) getListAdapter().getItem(position);

		// A script with a single real instance opens that survey directly
		if (script.isWithOneInstanceThatIsNotTemplate())
		{
			Survey instance = script.getFirstInstance();
			openSurvey(instance, false);
		} else
		{
			// Storing the script first lets the next level read it from SurveyManager.
			SurveyManager.getInstance().setScript(script);
			((MobiAudit) getActivity()).openLevel(getLevel());
		}
	}

	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		getListView().setOnItemClickListener(this);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void refreshContent()
	{
		// An empty list sends the activity back one level. The base refresh still runs.
		if (getListAdapter().getCount() == 0)
		{
			((MobiAudit) getActivity()).navigateBack(true);
		}
		super.refreshContent();
	}
}
