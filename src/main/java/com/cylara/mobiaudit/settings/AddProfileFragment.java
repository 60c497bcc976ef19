/*
 * Lets the user add a server profile from a username, password and server URL form, check it
 * against the server, and store it only if the server accepts the credentials. Submission comes
 * from the save menu item or the keyboard action, passes through submitForm for tour-mode,
 * empty-field and URL checks, then runs checkCredentialsAsync on a background task whose result
 * handler either shows an error dialog or calls saveProfile. The loading dialog is shared by tag
 * between showLoadingDialog, the task's result handler and onPause. isValidUrl is static and also
 * used by the edit screen.
 */
package com.cylara.mobiaudit.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.google.gson.GsonBuilder;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.Analytics;
import com.cylara.mobiaudit.model.LanguageStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ServerConfig;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.sync.SurveyTransfer;
import com.cylara.mobiaudit.util.HttpFileClient;

import java.util.UUID;

public class AddProfileFragment extends Fragment implements DialogInterface.OnClickListener, Countable, Labeled {

	private static final String TAG = AddProfileFragment.class.getName();
	private View tourMessageView;
	/**
	 * Kept so onPause can cancel a check that is still in flight.
	 */
	private AsyncTask<Void, Void, String> createTask;

	View rootView;
	private boolean tourModeEnabled;
	
	/**
	 * Pixel gap from a dimension resource, read in onCreateView. A larger gap between window and
	 * layout height hides the tour message.
	 */
	private int tourHideThreshold;
	
	// This is for the profileUrl stuff...
	private ProfileUrlBinder formHelper;

	/**
	 * Both menu items must still be in the menu, so this runs before any item is removed.
	 */
	private void setMenuTitles(Menu menu) {
		menu.findItem(R.id.menu_instructions).setTitle(translate("R.string.button_instructions"));
		menu.findItem(R.id.menu_save).setTitle(translate("R.string.button_add"));
	}
	
	private void setFieldHints(View rootView){
		((EditText)rootView.findViewById(R.id.profileAddUsername)).setHint(translate("R.string.hint_username"));
		((EditText)rootView.findViewById(R.id.profileAddPassword)).setHint(translate("R.string.hint_password"));
		((EditText)rootView.findViewById(R.id.profileURL)).setHint(translate("R.string.hint_server_url"));
		((TextView)rootView.findViewById(R.id.tour_mode_add_profile)).setText(translate("R.string.message_add_profile_take_a_tour"));
		((Button)rootView.findViewById(R.id.take_a_tour)).setText(translate("R.string.title_tour_mode"));
	}
	
	/**
	 * Submits on an Enter key-down or the IME Done action. Returning false leaves the event to the
	 * default handling as well.
	 */
	private void bindEditorAction(EditText v) {
		v.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				if ((event != null && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
					submitForm();
				}
				return false;
			}

		});
	}
	
	private void showErrorDialog(String message, Exception lastError ) {
		final FragmentManager manager = getActivity().getSupportFragmentManager();
		MessageDialog dialog = MessageDialog.newInstance();
		dialog.setTitle(translate("R.string.title_error"));
		dialog.setMessage(message);
		dialog.setError(lastError);
		dialog.setOkButton(translate("R.string.button_ok"));
		dialog.show(manager, "message_error");
	}

	
	private void verifyProfile(String username, String password, String url) {
		checkCredentialsAsync(username, password, url);
	}
	
	public static boolean isValidUrl(String url, MobiAudit context){
		String regex = "^(http:\\/\\/|https:\\/\\/|)[a-zA-Z0-9]+(([\\-\\.]{1}[a-zA-Z0-9]+)*(:[0-9]{1,5})?(\\/[a-zA-Z0-9\\-\\_]*)*|\\.\\.\\.)$";
		// The error dialog is shown here through the given activity, so callers only need to
		// return on false.
		if (!url.matches(regex)) {
			FragmentManager manager = context.getSupportFragmentManager();
			MessageDialog dialog = MessageDialog.newInstance();
	        dialog.setTitle(LocalizationManager.getInstance().getString("title_error"));
	        dialog.setMessage(LocalizationManager.getInstance().getString("ma_sync_wrong_url"));
	        dialog.setOkButton(LocalizationManager.getInstance().getString("R.string.button_ok"));
			dialog.show(manager, "dialog");
			return false;
		}
		return true;
	}
	
	private String translate(String key){
		return LocalizationManager.getInstance().getString(key);
	}
	
	private void hideTourMessage(){
		if(tourMessageView !=null){
			tourMessageView.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("NewApi")
	private void checkCredentialsAsync(final String username, final String password, final String url) {

		// The dialog is tagged "DIALOG_LOADING" by showLoadingDialog, which is how
		// dismissLoadingDialog finds it again.
		showLoadingDialog(translate("R.string.message_loading"));
		
		createTask = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				// Runs off the main thread with a temporary profile that has no id. The raw
				// response string, or null, goes to onPostExecute.
				return SurveyTransfer.fetchInbox(new Profile(username, password, url));
			}

			// Null means no usable response. A response containing "authenticationFailure" is
			// checked further for "AccountBlocked" and then "ForcePasswordChange" to pick the
			// message. Any other response is treated as inbox JSON.
			protected void handleResult(String result) {
				
				dismissLoadingDialog();
				if(result == null) {
					// The last exception recorded by the HTTP client is handed to the dialog as
					// the error detail.
					showErrorDialog(translate("R.string.sync_unable_to_connect_to_server")+ " "+translate("R.string.sync_try_again"), HttpFileClient.lastException);
				} else if(result.indexOf("authenticationFailure")>-1) {
					if(result.indexOf("AccountBlocked")>-1) {
						if(result.contains("ForcePasswordChange")) {
							showErrorMessage(translate("ma_message_force_password_change_add_profile"));
						} else {
							showErrorMessage(translate("ma_message_account_blocked"));
						}
					}else{
						showErrorMessage(translate("R.string.sync_wrong_password"));
					}
				}else{
					try{
						// A parse failure, a missing inbox detail or a failure inside saveProfile
						// all end in the catch below with the sync-failed dialog.
						final Inbox inbox = new GsonBuilder().create().fromJson(result, Inbox.class);
						final String language = inbox.getInboxDetails().language;
						// The server's language is stored before the profile is saved, so the
						// screen shown next already uses it.
						LanguageStore.getInstance().setLanguage(language);
						saveProfile(username, password, url);
					}catch(Exception e){
						e.printStackTrace();
						showErrorDialog(translate("R.string.sync_sync_faild")+" "+translate("R.string.sync_try_again"), e);
					}
				}

				super.onPostExecute(result);
			}
			
			@Override
			protected void onCancelled() {
				Log.d("", "createProfileTask canceled!");
				super.onCancelled();
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread. After cancel() AsyncTask calls onCancelled instead, so
				// a cancelled check never saves a profile.
				handleResult(result);
			}
		};

		// From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
		// keeps this check from waiting behind other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			createTask.execute();
		}

	}
	
	
	private void showTourMessage() {
		if(tourMessageView != null){
			tourMessageView.setVisibility(View.VISIBLE);
		}
	}
	
	private void showErrorMessage(String message) {
		showErrorDialog(message, null);
	}

	private void saveProfile(String username, String password, String url) {
		// Read before addProfile, so zero means the profile being added is the first one.
		int profileCount = ProfileManager.getInstance().getProfileCount();
		// Save the new profile.
		Profile profile = new Profile(username, password, url);
		profile.setId(UUID.randomUUID().toString());
		ProfileManager.getInstance().addProfile(profile);
		
		Analytics.logEvent(profile.getId(), "0", "PRF CRT", "Profile Created.");
		
		MobiAudit context = (MobiAudit) getActivity();
		context.setProfilesChanged(true);
		// With earlier profiles the user goes back to the list. For the first profile the activity
		// is flagged and the inbox opens.
		if (profileCount > 0) {
			context.showProfileList(); // return to profile list.
		} else {
			context.firstProfileCreated = true;
			context.showInbox(true);
		}
	}

	private void showInstructions() {
		((MobiAudit) getActivity()).showInstructions();
	}

	private void submitForm() {
		FragmentManager manager;
		MessageDialog dialog ; 
		// In tour mode only a warning is shown and nothing is saved.
		if(MobiAuditApplication.isTourMode()) {
			manager =((MobiAudit)getActivity()).getSupportFragmentManager();
			dialog = MessageDialog.newInstance();
			dialog.setTitle(translate("R.string.title_warning"));
			dialog.setMessage(translate("R.string.message_tour_opperation_not_allowed"));	
			dialog.setOkButton(translate("R.string.button_ok"));	
			dialog.show(manager, "dialog");
		}else{
			// Hide the keyboard, and then save the profile.
			if (rootView != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(rootView.getApplicationWindowToken(), 0);
			}
	
			String username = ((EditText) rootView.findViewById(R.id.profileAddUsername)).getText().toString();
			String password = ((EditText) rootView.findViewById(R.id.profileAddPassword)).getText().toString();
			String url = ((EditText) rootView.findViewById(R.id.profileURL)).getText().toString();
	
			// Contents are taken as typed, without trimming, so a field holding only spaces passes
			// this check.
			if (username.length() == 0 || password.length() == 0 || url.length() == 0) {
				manager = ((MobiAudit)getActivity()).getSupportFragmentManager();
				dialog = MessageDialog.newInstance();
				dialog.setTitle(translate("R.string.title_all_fileds_required"));
				dialog.setMessage(translate("R.string.message_all_fields_required"));
				dialog.setOkButton(translate("R.string.button_ok"));
				dialog.show(manager, "dialog");
			} else {
				// Validate URL
				if(!isValidUrl(url, (MobiAudit)getActivity())){
					// isValidUrl has already shown its own error dialog.
					return;
				}
				if (url.startsWith("http://")) {
					url = "https://" + url.substring("http://".length());
				} else if (!url.startsWith("https://")) {
					url = "https://" + url;
				}
				
				// A trailing "..." is expanded to the default server domain.
				if(url.endsWith("...")){
					url = url.substring(0, url.length()-2) + "auditservice.example";
				}
				verifyProfile(username, password, url);
			}
		}
	}

	public void dismissLoadingDialog() {
		try{
			// Any exception here, for example when the fragment is no longer attached to an
			// activity, is only printed.
			ProgressDialogFragment loadingDialog = (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DIALOG_LOADING");
			if (loadingDialog != null) {
				// Allowing state loss lets the dialog close even after the activity has saved its
				// state.
				loadingDialog.dismissAllowingStateLoss();
			}
		}catch(Exception e){
		    e.printStackTrace();
		}
	}
	
	public void showLoadingDialog(String msg) {
		ProgressDialogFragment loadingDialog = new ProgressDialogFragment();
		loadingDialog.setMessage(msg);
		// Not cancelable, so the dialog stays until the result handler or onPause dismisses it.
		loadingDialog.setCancelable(false);
		loadingDialog.show(getActivity().getSupportFragmentManager(), "DIALOG_LOADING");
	}


	@Override
	public String getLabel() {
		return translate("R.string.title_add_profile");
	}


	@Override
	public int count() {
		return 32;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("", "AA" + data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Called as the ConfirmDialog positive listener. It saves the fields as typed, without the
		// URL rewriting or the server check that submitForm applies.
		saveProfile(((EditText) rootView.findViewById(R.id.profileAddUsername)).getText().toString(),
					((EditText) rootView.findViewById(R.id.profileAddPassword)).getText().toString(),
					((EditText) rootView.findViewById(R.id.profileURL)).getText().toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_profile_fragment, menu);
		setMenuTitles(menu);
		// Removed only after setMenuTitles, which looks this item up and needs it present.
		menu.removeItem(R.id.menu_instructions);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		MobiAuditApplication.markSessionStart();
		// Registered through a static setter, so positive clicks go to whichever fragment
		// registered last.
		ConfirmDialog.setPositiveListener(this);
		rootView = inflater.inflate(R.layout.settings_profiles_add, container, false);
		setFieldHints(rootView);
		((EditText) rootView.findViewById(R.id.profileAddPassword)).setTypeface(Typeface.DEFAULT);
		
		//Setup 

		tourModeEnabled = false; //This is what turns off tour mode for customers
		
		// When tour mode is off, tourMessageView stays null and showTourMessage and
		// hideTourMessage do nothing.
		if(!tourModeEnabled){
	
		}else{
			tourMessageView = rootView.findViewById(R.id.tour_mode_message);
			tourMessageView.setVisibility(View.VISIBLE);
			((Button)rootView.findViewById(R.id.take_a_tour)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MobiAudit)getActivity()).startTour();
				}
			});
		}
		
		
		formHelper = new ProfileUrlBinder();
		formHelper.setupUrlField(rootView

				, AddProfileFragment.this, null);
		// The keyboard action goes on the URL field when the server config allows editing it, and
		// on the password field otherwise.
		if (ServerConfig.getInstance().isUrlEditable() || "".equals("https://tenant.auditservice.example")) {
			bindEditorAction((EditText) rootView.findViewById(R.id.profileURL));
		} else {
			bindEditorAction((EditText) rootView.findViewById(R.id.profileAddPassword));
		}
		setHasOptionsMenu(true);
		
		tourHideThreshold = getResources().getDimensionPixelSize(R.dimen.hide_tour_mode_threshold);

		// This local shadows the field and refers to the inner view with id root, not to the
		// inflated layout.
		final View rootView = this.rootView.findViewById(R.id.root);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				// Compares the full window height with this view's height and hides the tour
				// message while the gap is larger than tourHideThreshold.
				if (rootView.getRootView().getHeight() - rootView.getHeight() > tourHideThreshold) {
					hideTourMessage();
				} else {
					showTourMessage();
				}
			}
		});
		return this.rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			submitForm();
		} else if (item.getItemId() == R.id.menu_instructions) {
			showInstructions();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Cancel our AsyncTask.
		if (createTask != null && createTask.getStatus() == AsyncTask.Status.RUNNING) {
			// Cancelled only while running. With cancel(true) onPostExecute is skipped, so the
			// loading dialog has to be closed here.
			createTask.cancel(true);
			dismissLoadingDialog();
		}
		super.onPause();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

}
