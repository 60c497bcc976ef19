/*
 * Lets the user edit or delete one stored profile, chosen through a static profile id that
 * outlives fragment instances and is kept in saved state. Saving checks for empty fields,
 * validates and rewrites the URL the same way as the add screen, then replaces the stored profile
 * without contacting the server. Deleting goes through a confirmation dialog whose positive click
 * reaches onClick, where the deleting flag decides between delete and save. After a delete, the
 * push unregistration runs on a background task.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LanguageStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.sync.SurveyTransfer;

public class EditProfileFragment extends Fragment implements DialogInterface.OnClickListener, Countable, Labeled {

	private static final String TAG = EditProfileFragment.class.getName();

	View rootView;
	private ProfileUrlBinder formHelper;
	/**
	 * Set by confirmDelete and kept across recreation, it makes onClick delete instead of save.
	 */
	boolean deleting = false;
	/**
	 * Static, so every instance edits the same profile. It must be set before onCreateView, which
	 * reads it to fill the fields.
	 */
	static String editingProfileId;

	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_delete).setTitle(translate("R.string.button_delete"));
		menu.findItem(R.id.menu_save).setTitle(translate("R.string.button_save"));
	}

	private void setFieldHints(View rootView) {
		((EditText) rootView.findViewById(R.id.profileEditUsername)).setHint(translate("R.string.hint_username"));
		((EditText) rootView.findViewById(R.id.profileEditPassword)).setHint(translate("R.string.hint_password"));
		((EditText) rootView.findViewById(R.id.profileURL)).setHint(translate("R.string.hint_server_url_edit"));

	}

	/**
	 * Expects editingProfileId to match a stored profile, since the existing profile is
	 * dereferenced without a null check.
	 */
	private void saveChanges(String username, String password, String url) {
		// Save the changes...
		ProfileManager pm = ProfileManager.getInstance();
		Profile existingProfile = pm.getProfileById(editingProfileId);

		// Only username, password and URL come from the form. The active flag, the id and the
		// geo-tracking database password are copied from the stored profile.
		final Profile newProfileForDiffDb = new Profile(username, password, url, existingProfile.getActive());
		newProfileForDiffDb.setId(editingProfileId);
		newProfileForDiffDb.setGeoTrackingDBPassword(existingProfile.getGeoTrackingDBPassword());

		pm.replaceProfile(editingProfileId, newProfileForDiffDb);
		
		MobiAudit context = (MobiAudit) getActivity();
		context.setProfilesChanged(true);
		context.showProfileList(); // Return to list after save.
	}

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	/**
	 * Marks the pending action as a delete and registers this fragment again as the positive
	 * listener before showing the dialog.
	 */
	private void confirmDelete() {
		ConfirmDialog dialog;
		FragmentManager manager = ((MobiAudit) getActivity()).getSupportFragmentManager();
		deleting = true;
		dialog = ConfirmDialog.newInstance();
		dialog.setTitle(translate("R.string.title_delete_profile"));
		dialog.setMessage(translate("R.string.message_delete_profile"));
		dialog.setOkText(translate("R.string.button_confirm"));
		dialog.setCancelText(translate("R.string.button_cancel"));
		ConfirmDialog.setPositiveListener(this);
		dialog.show(manager, "confirmDialog");
	}

	/**
	 * Unlike the add screen, a valid form is saved directly, with no credential check against the
	 * server.
	 */
	private void submitForm() {
		FragmentManager manager;
		MessageDialog dialog;
		String profilePassword;
		String profileUsername;
		String profileUrl;
		profileUsername = ((EditText) rootView.findViewById(R.id.profileEditUsername)).getText().toString();
		profilePassword = ((EditText) rootView.findViewById(R.id.profileEditPassword)).getText().toString();
		profileUrl = ((EditText) rootView.findViewById(R.id.profileURL)).getText().toString();

		if (profileUsername.length() == 0 || profilePassword.length() == 0 || profileUrl.length() == 0) {
			manager = ((MobiAudit) getActivity()).getSupportFragmentManager();
			dialog = MessageDialog.newInstance();
			dialog.setTitle(translate("R.string.title_all_fileds_required"));
			dialog.setMessage(translate("R.string.message_all_fields_required"));
			dialog.setOkButton(translate("R.string.button_ok"));
			dialog.show(manager, "dialog");
		} else {
			// Validate URL
			if (!AddProfileFragment.isValidUrl(profileUrl, (MobiAudit) getActivity())) {
				return;
			}
			if (profileUrl.startsWith("http://")) {
				profileUrl = "https://" + profileUrl.substring("http://".length());
			} else if (!profileUrl.startsWith("https://")) {
				profileUrl = "https://" + profileUrl;
			}

			// A trailing "..." is expanded to the default server domain.
			if (profileUrl.endsWith("...")) {
				profileUrl = profileUrl.substring(0, profileUrl.length() - 2) + "auditservice.example";
			}
			saveChanges(profileUsername, profilePassword, profileUrl);
		}
	}

	/**
	 * Needs the profile to exist, since its getters are called directly.
	 */
	public void loadProfileFields() {
		Profile profile = ProfileManager.getInstance().getProfileById(editingProfileId);
		((EditText) rootView.findViewById(R.id.profileEditUsername)).setText(profile.getUsername());
		((EditText) rootView.findViewById(R.id.profileEditPassword)).setText(profile.getPassword());
		((EditText) rootView.findViewById(R.id.profileURL)).setText(profile.getUrl());
	}

	// Must be called before we can look up the profile from the
	// ProfileManager.
	public void setEditingProfileId(String profileId) {
		EditProfileFragment.editingProfileId = profileId;
	}

	@Override
	public String getLabel() {
		return translate("R.string.title_edit_profile");
	}

	@Override
	public int count() {
		return 33;
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(DialogInterface dialog, int which) {
		if (deleting) {

			// Taken before removal so the background unregistration still has the profile's
			// details.
			final Profile deletedProfile = ProfileManager.getInstance().getProfileById(editingProfileId);
			ProfileManager.getInstance().removeProfile(editingProfileId);
			OpportunityManager.getInstance().removeProfileData(editingProfileId);

			// Once no active profiles remain, the stored language is reset to an empty value.
			if (ProfileManager.getInstance().getActiveProfiles().size() == 0) {
				LanguageStore.getInstance().setLanguage("");
			}
			((MobiAudit) getActivity()).setProfilesChanged(true);
			((MobiAudit) getActivity()).showProfileList();

			// unregister GCM asynchronously
			AsyncTask<Void, Void, Void> unregisterTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the main thread, and its result is only logged. The list screen is
					// already shown by then.
					final String unregistrationResult = SurveyTransfer.unregisterPush(deletedProfile);
					Log.w(TAG, "GCM: unregister result- " + unregistrationResult);
					return null;
				}
			};

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				unregisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				unregisterTask.execute();
			}

		} else {
			// Save branch: stores the fields exactly as typed, without the URL rewriting done in
			// submitForm.
			saveChanges(
						((EditText) rootView.findViewById(R.id.profileEditUsername)).getText().toString()
						, ((EditText) rootView.findViewById(R.id.profileEditPassword)).getText().toString()
						, ((EditText) rootView.findViewById(R.id.profileURL)).getText().toString());
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.edit_profile_fragment, menu);
		setMenuTitles(menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditApplication.markSessionStart();
		setHasOptionsMenu(true);

		ConfirmDialog.setPositiveListener(this);
		rootView = inflater.inflate(R.layout.settings_profiles_edit, container, false);
		setFieldHints(rootView);
		((EditText) rootView.findViewById(R.id.profileEditPassword)).setTypeface(Typeface.DEFAULT);
		// The static id takes precedence. The bundle's id is read only when the id is null, for
		// example after the process was recreated.
		if (editingProfileId == null) {
			// The process may have been killed while active; recover the saved state.
			if (savedInstanceState != null) {
				editingProfileId = savedInstanceState.getString("profileId");
			}
		}
		// A pending delete confirmation still deletes after the screen was recreated.
		if (savedInstanceState != null) {
			deleting = savedInstanceState.getBoolean("BUNDLEKEY_DELETING");
		}

		// By this point the id may come from the static field or the bundle, and the profile must
		// exist for both calls.
		loadProfileFields();
		Profile profile = ProfileManager.getInstance().getProfileById(editingProfileId);
		formHelper = new ProfileUrlBinder();
		formHelper.setupUrlField(rootView, EditProfileFragment.this, profile.getUrl());

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// In tour mode both save and delete are blocked by a warning.
		if(MobiAuditApplication.isTourMode()) {
			FragmentManager manager = ((MobiAudit)getActivity()).getSupportFragmentManager();
			MessageDialog dialog = MessageDialog.newInstance();
			dialog.setTitle(translate("R.string.title_warning"));
			dialog.setMessage(translate("R.string.message_tour_opperation_not_allowed"));	
			dialog.setOkButton(translate("R.string.button_ok"));	
			dialog.show(manager, "dialog");
		}else{
			if (item.getItemId() == R.id.menu_save) {
				submitForm();
			} else if (item.getItemId() == R.id.menu_delete) {
				confirmDelete();
			}
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both values are read back in onCreateView when the fragment is recreated.
		outState.putString("profileId", EditProfileFragment.editingProfileId);
		outState.putBoolean("BUNDLEKEY_DELETING", deleting);
		super.onSaveInstanceState(outState);
	}

}
