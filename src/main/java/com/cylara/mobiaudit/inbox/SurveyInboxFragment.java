/*
 * Main survey inbox. The list adapter is chosen from the "pref_inbox_view" preference and
 * registered as SurveyManager's listener both at creation and on every resume. Row buttons are
 * routed in onClick by view id to open a survey, open its certificate, or decline it. A long press
 * records the survey in the static selectedSurvey and opens a context menu for declining or
 * showing ids. Declining runs handleDeclineClick, then confirmDecline (refused while syncing),
 * then showDeclineReason. A 5648/3452 activity result loads a survey and sets the static
 * returnedFromApply, so the next onResume shows the decline-reason dialog.
 */
package com.cylara.mobiaudit.inbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.TextInputDialog;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.parts.BaseInboxFragment;
import com.cylara.mobiaudit.inbox.parts.DetailedSurveyAdapter;
import com.cylara.mobiaudit.inbox.parts.BasicSurveyAdapter;
import com.cylara.mobiaudit.inbox.parts.StandardSurveyAdapter;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.SyncManager;

public class SurveyInboxFragment extends BaseInboxFragment implements Countable,
		Labeled
{
	private static final String TAG = SurveyInboxFragment.class.getName();

	/**
	 * Static, so it is shared by every instance. It is written by long press, decline click and
	 * activity result, and read by the context menu and the decline dialog.
	 */
	public static Survey selectedSurvey;
	/**
	 * Also holds the basic and standard adapters, which must therefore be assignable to
	 * DetailedSurveyAdapter.
	 */
	DetailedSurveyAdapter adapter;
	/**
	 * Set in onActivityResult and consumed once by the next onResume.
	 */
	private static boolean returnedFromApply = false;
	/**
	 * Cached in onViewCreated; openContextMenuFor needs it.
	 */
	private ListView listView;

	private void initContextMenuTitles(ContextMenu menu)
	{
		menu.findItem(R.id.contextmenu_decline).setTitle(
				translate("R.string.button_decline"));
		menu.findItem(R.id.contextmenu_showid).setTitle(
				translate("R.string.button_show_survey_id"));
	}

	private String translate(String code)
	{
		return LocalizationManager.getInstance().translate(code);
	}

	/**
	 * Surveys flagged as not declinable get an information dialog, with "%company%" replaced by
	 * the profile's inbox string. Other surveys are recorded and passed to the sync check.
	 */
	private void handleDeclineClick(Survey survey)
	{
		if (survey.getIsNotDecline())
		{

			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle("");
			dialog.setMessage(translate("ma_message_no_decline").replace(
					"%company%", survey.getProfile().getProfileStringInbox()));
			dialog.setOkButton(translate("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "notDecline");
		} else
		{
			selectedSurvey = survey;
			confirmDecline();
		}
	}

	private void openContextMenuFor(Survey survey)
	{
		// Must be set before openContextMenu, because onCreateContextMenu reads selectedSurvey.
		selectedSurvey = survey;
		getActivity().openContextMenu(listView);
	}

	private void confirmDecline()
	{

		// While a sync runs, a warning replaces the reason dialog.
		if (SyncManager.getInstance().running)
		{
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle(translate("R.string.title_warning"));
			dialog.setMessage(translate("R.string.message_error_syncing"));
			dialog.setOkButton(translate("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "message_error_syncing");
		} else
		{
			showDeclineReason();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id)
	{
		// Only delegates; row actions arrive through onClick instead.
		super.onListItemClick(listView, view, position, id);
	}

	public void dialPhone(String phone)
	{
		// The number is appended unescaped, so "555 1234" becomes "tel:555 1234". ACTION_DIAL
		// opens the dialer pre-filled without placing the call.
		Uri number = Uri.parse("tel:" + phone);
		Intent dial = new Intent(Intent.ACTION_DIAL, number);
		startActivity(dial);
	}

	public void sendEmail(String toEmail, String subject, String body)
	{
		// If no app handles the mailto intent, a short toast is shown instead of the chooser.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:" + toEmail;
		sendIntent.setData(Uri.parse(uriText));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		try
		{
			startActivity(Intent.createChooser(sendIntent, ""));
		} catch (ActivityNotFoundException ex)
		{
			Toast.makeText(getActivity(), "No email clients installed.",
					Toast.LENGTH_SHORT).show();
		}
	}

	protected void showDeclineReason()
	{
		// Returns silently when no survey has been selected.
		if (selectedSurvey == null)
		{
			return;
		}

		String description = translate("R.string.message_decline_reason");

		// Surveys that belong to a package get an extra warning first
		if (selectedSurvey.getPackageID() != null
				&& !selectedSurvey.getPackageID().trim().equals(""))
		{
			String packageWarning = translate("R.string.ma_message_decline_reason_package")
					+ "<br/><br/>";
			description = packageWarning + description;
		}

		TextInputDialog declineReasonDialog = TextInputDialog.newInstance(
				translate("R.string.title_decline_reason"), description,
				translate("R.string.button_ok"),
				translate("R.string.button_cancel"), "");

		declineReasonDialog.show(getActivity().getSupportFragmentManager(), "DECLINE_REASON");

	}

	public void refreshAdapter()
	{
		try
		{
			// If the list adapter is not a DetailedSurveyAdapter, the ClassCastException is caught
			// and printed, and no refresh happens.
			adapter = (DetailedSurveyAdapter) getListAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int count()
	{

		return getLevel() + 10;
	}

	@Override
	public String getLabel()
	{
		return translate("R.string.title_inbox");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "IF: onActivityResult");
		// Request 5648 always refreshes the list. Result 3452 also loads the survey by its profile
		// and survey ids, and a failed lookup clears the flag so onResume shows nothing.
		if (requestCode == 5648)
		{
			refreshAdapter();
			if (resultCode == 3452)
			{
				returnedFromApply = true;
				String surveyId = data
						.getStringExtra("EXTRAKEY_SURVEY_ID");
				String profileId = data
						.getStringExtra("EXTRAKEY_PROFILE_ID");
				try
				{
					selectedSurvey = ProfileStore.getInstance().getById(profileId)
							.getSurveyById(surveyId);
				} catch (Exception e)
				{
					e.printStackTrace();
					returnedFromApply = false;
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		// Only views tagged with a Survey are acted on. Grayed surveys and surveys without a
		// profile fall through to the base click alone.
		if (view.getTag() instanceof Survey)
		{
			Survey survey = (Survey) view.getTag();
			if (survey.grayed)
			{
				super.onClick(view);
				return;
			}

			if (survey.getProfile() != null)
			{

				// All three open buttons open the survey the same way.
				if (view.getId() == R.id.surveyOpen
						|| view.getId() == R.id.surveyOpenReturned
						|| view.getId() == R.id.surveyCreateNew)
				{
					openSurvey(survey, false);
				} else if (view.getId() == R.id.buttonCertOpen)
				{

					((MobiAudit) getActivity()).openCertificate(survey);
				} else if (view.getId() == R.id.declineButton)
				{

					handleDeclineClick(survey);
				}
			}
		}
		super.onClick(view);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.contextmenu_decline)
		{
			// Declines the survey recorded by the long press.
			confirmDecline();
		} else if (item.getItemId() == R.id.contextmenu_showid)
		{
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle(translate("R.string.title_survey_id"));

			String locId, surveyId;

			// Shows one id when the server id equals the local id, otherwise both. For example,
			// local "A" and server "B" give "A B".
			if (selectedSurvey.getServerID().equals(selectedSurvey.getId()))
			{
				locId = selectedSurvey.getId();
			} else
			{
				locId = selectedSurvey.getId() + " " + selectedSurvey.getServerID();
			}
			String msg = translate("R.string.message_survey_id") + " " + locId
					+ "<br>";
			msg += translate("R.string.message_proto_id") + " "
					+ selectedSurvey.protoId + "<br>";
			msg += translate("R.string.message_location_id") + " "
					+ selectedSurvey.locid;
			dialog.setMessage(msg);
			dialog.setOkButton(translate("R.string.button_ok"));
			dialog.show(getActivity().getSupportFragmentManager(), "SURVEY_ID_DIALOG");
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater()
				.inflate(R.menu.inbox_fragment_context, menu);
		initContextMenuTitles(menu);
		// Decline is removed when the survey is submitting, grayed, or its isNotDecline field is
		// "1".
		if (selectedSurvey.submitting || selectedSurvey.grayed
				|| "1".equals(selectedSurvey.isNotDecline))
		{
			menu.removeItem(R.id.contextmenu_decline);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// "detailed" and "basic" pick their adapters; any other value, including the default, gets
		// the standard adapter.
		String defaultView = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getString("pref_inbox_view", getString(R.string.pref_inbox_view_default));
		if ("detailed".equals(defaultView))
		{
			adapter = new DetailedSurveyAdapter(inflater, SurveyManager.getInstance(),
					this);
		} else if ("basic".equals(defaultView))
		{
			adapter = new BasicSurveyAdapter(inflater, SurveyManager.getInstance(),
					this);
		} else
		{
			adapter = new StandardSurveyAdapter(inflater,
					SurveyManager.getInstance(), this);
		}
		// The adapter becomes SurveyManager's listener. onResume registers it again so it is the
		// listener whenever this fragment resumes.
		SurveyManager.getInstance().setListener(adapter);
		setListAdapter(adapter);
		View view = inflater.inflate(R.layout.inbox_layout, container, false);
		initView(view);
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume()
	{
		SurveyManager.getInstance().setListener(adapter);
		super.onResume();
		// Refreshes the list after the adapter is registered again and the base class has resumed.
		refreshAdapter();
		Log.i(TAG, "IF: onResume " + returnedFromApply);
		// A survey handed back by the apply screen is offered for declining
		if (returnedFromApply)
		{
			// The flag is cleared before the dialog is shown, so a later resume does not show it
			// again.
			returnedFromApply = false;
			showDeclineReason();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		listView = getListView();
		registerForContextMenu(listView);
		// The long-click handler returns true to consume the event, so the context menu is opened
		// explicitly after the selection is recorded.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// This local variable shadows the static field; the static field is set inside
				// openContextMenuFor.
				Survey selectedSurvey = (Survey) listView.getAdapter()
						.getItem(position);
				openContextMenuFor(selectedSurvey);
				return true;
			}
		});
		super.onViewCreated(view, savedInstanceState);
	}
}
